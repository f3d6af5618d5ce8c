package com.calvonia.classroom.model;

import java.util.ArrayList;

/**
 * The answer of the material endpoints: a list (materials) or the single material just added,
 * edited or removed (material). Whichever was not sent stays null.
 */
public class MaterialInfo {

    private Material material;

    private ArrayList<Material> materials;

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public ArrayList<Material> getMaterials() {
        return materials;
    }

    public void setMaterials(ArrayList<Material> materials) {
        this.materials = materials;
    }

    /**
     * One item of the teacher's material library. type names the kind (for videos "video",
     * "shortvideo" or "iframe"), status the review state ("checking" while a video is reviewed),
     * and content holds the fields of that kind.
     */
    public static class Material {

        private int id;

        private String type;

        private String status;

        private MaterialContent content;

        /**
         * Upload time in seconds.
         */
        private double create_timestamp;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public MaterialContent getContent() {
            return content;
        }

        public void setContent(MaterialContent content) {
            this.content = content;
        }

        public double getCreate_timestamp() {
            return create_timestamp;
        }

        public void setCreate_timestamp(double create_timestamp) {
            this.create_timestamp = create_timestamp;
        }
    }
}
