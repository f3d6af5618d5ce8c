package com.calvonia.room.model;

import java.util.List;

/**
 * The custom boxes a live room shows on its home page, each with its first few items. A box item
 * is a list row (multi type 8) of the live room list, so the items go straight into
 * LiveroomDetailAdapter; obj_data holds the channel or lecture that type names.
 */
public class BoxShowListModel {

    private List<BoxListBean> box_list;

    public List<BoxListBean> getBox_list() {
        return box_list;
    }

    public void setBox_list(List<BoxListBean> box_list) {
        this.box_list = box_list;
    }

    /**
     * One box: its id and name open DiyBoxListActivity, total_count is the number of items in the
     * whole box, of which content holds the first page.
     */
    public static class BoxListBean {
        private int id;
        private String name;
        private int total_count;
        private List<ContentBean> content;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getTotal_count() {
            return total_count;
        }

        public void setTotal_count(int total_count) {
            this.total_count = total_count;
        }

        public List<ContentBean> getContent() {
            return content;
        }

        public void setContent(List<ContentBean> content) {
            this.content = content;
        }

        /**
         * One item of a box. type is "channel" or "lecture"; obj_data is left as parsed JSON and
         * turned into LiveroomDiyChannelModel or LiveroomDiyLectureModel by the reader.
         */
        public static class ContentBean extends LiveroomTypeModel {
            private String type;
            private Object obj_data;

            /**
             * Every box item is a list row of multi type 8.
             */
            public ContentBean() {
                setMultiType(8);
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public Object getObj_data() {
                return obj_data;
            }

            public void setObj_data(Object obj_data) {
                this.obj_data = obj_data;
            }
        }
    }
}
