package com.melsadex.join.topway.homed.live.navi;

import velririx.toolkit.db.DatabaseObjectification;

/**
 * The live views of the DVB database objects: a channel with its present/following events and a
 * tag, and a group.
 */
public class DatabaseObjects {

    public static class LiveChannel extends DatabaseObjectification.Channel {
        private DatabaseObjectification.Program present;
        private DatabaseObjectification.Program follow;
        private Object tag;
        /**
         * The page of a data channel (ASICC, service type 128), when the DVB database gives one.
         */
        public String url_asicc;

        public LiveChannel(DatabaseObjectification.Channel ch) {
            super(ch.getChannelKey(), ch.getName(), ch.getChannelNumber(), ch.getServiceType(), ch.getTsId());
        }

        /**
         * The channel type is its service type.
         */
        public int getType() {
            return getServiceType();
        }

        /**
         * DVB channels carry no price.
         */
        public String getPrice() {
            return null;
        }

        public DatabaseObjectification.Program getPresent() {
            return present;
        }

        public void setPresent(DatabaseObjectification.Program present) {
            this.present = present;
        }

        public DatabaseObjectification.Program getFollow() {
            return follow;
        }

        public void setFollow(DatabaseObjectification.Program follow) {
            this.follow = follow;
        }

        public String getUrl_asicc() {
            return url_asicc;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }

    public static class LiveGroup extends DatabaseObjectification.Group {

        public LiveGroup(DatabaseObjectification.Group g) {
            super(g.getId(), g.getName());
            getChannelKeys().addAll(g.getChannelKeys());
        }
    }
}
