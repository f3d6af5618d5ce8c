package com.calvonia.classroom.model;

/**
 * The result of a check-in: the user's place and the check-in with its running count. Both are
 * kept as the server's strings.
 */
public class CheckInfo {

    private String rank;

    private Checkin checkin;

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public Checkin getCheckin() {
        return checkin;
    }

    public void setCheckin(Checkin checkin) {
        this.checkin = checkin;
    }

    /**
     * The check-in itself; only the number of people checked in so far is read.
     */
    public static class Checkin {

        private String check_in_count;

        public String getCheck_in_count() {
            return check_in_count;
        }

        public void setCheck_in_count(String check_in_count) {
            this.check_in_count = check_in_count;
        }
    }
}
