package com.dralatro.recitesquare.Eventbus;

/**
 * The events the screens post to each other on the default EventBus.
 */
public class EventBusUtil {

    /** An upload's outcome: 0 failed, 1 done, 2 try again, 3 the recording is missing. */
    public static class UploadEvent {
        /**
         * Not a boolean: a value from 0 to 3, as listed above.
         */
        private final int success;

        public UploadEvent(int success) {
            this.success = success;
        }

        /**
         * Returns the code from 0 to 3, not true or false.
         */
        public int isSuccess() {
            return success;
        }
    }

    /** A work's author followed or not, and their follower count. */
    public static class FocusEvent {
        private final boolean focus;
        private final int fans;

        public FocusEvent(boolean focus, int fans) {
            this.focus = focus;
            this.fans = fans;
        }

        public boolean isFocus() {
            return focus;
        }

        public int getFans() {
            return fans;
        }
    }

    /** The child has rated a work (lbId, the rating), or wants to rate it again. */
    public static class AccessPlusEvent {
        private final boolean again;
        /**
         * The rating as text, for example "4"; the fragments post it as they got it.
         */
        private final String lbId;

        public AccessPlusEvent(boolean again, String lbId) {
            this.again = again;
            this.lbId = lbId;
        }

        public boolean isAgain() {
            return again;
        }

        public String getLbId() {
            return lbId;
        }
    }

    /** Shows the work's totals, or the child's own rating panel. */
    public static class ChangeStateEvent {
        /**
         * The rating fragments only ever post true.
         */
        private final boolean total;

        public ChangeStateEvent(boolean total) {
            this.total = total;
        }

        public boolean isTotal() {
            return total;
        }
    }
}
