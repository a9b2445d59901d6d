package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import org.apache.log4j.Logger;

public class AssignmentUtils {

    private static final Logger jamfLog = Logger.getLogger(AssignmentUtils.class);

    /**
     * Tracks progress of one app assignment run: planned revokes and assigns are fixed at
     * construction, done counts grow as work completes.
     */
    protected static class AssignmentProgressCounters {

        private int revokesToDo;
        private int assignsToDo;
        private int changesToBeMade;
        private int revokesDone;
        private int assignsDone;

        public AssignmentProgressCounters(int revokesToDo, int assignsToDo) {
            this.revokesToDo = revokesToDo;
            this.assignsToDo = assignsToDo;
            // Total is computed once here, so it does not follow any later change; 3 revokes and 5
            // assigns give 8.
            this.changesToBeMade = revokesToDo + assignsToDo;
            this.revokesDone = 0;
            this.assignsDone = 0;
        }

        /**
         * Increment the count of revokes
         *
         * @param numRevokesDone the number of revokes to add
         */
        public void incrementRevokesDone(int numRevokesDone) {
            // No bound is checked, so the done count can pass revokesToDo if callers over-report.
            this.revokesDone = this.revokesDone + numRevokesDone;
        }

        /**
         * Increment the count of assigns
         *
         * @param numAssignsDone the number of assigns to add
         */
        public void incrementAssignsDone(int numAssignsDone) {
            // As with revokes, nothing keeps assignsDone at or below assignsToDo.
            this.assignsDone = this.assignsDone + numAssignsDone;
        }

        /**
         * The number of device revokes in this app assignment
         *
         * @return the number of revokes
         */
        public int getRevokesToDo() {
            return revokesToDo;
        }

        /**
         * The number of device assigns in this app assignment
         *
         * @return the number of assigns
         */
        public int getAssignsToDo() {
            return assignsToDo;
        }

        /**
         * The number of changes (both assigns and revokes) in this app
         * assignment
         *
         * @return the number of changes (both assigns and revokes)
         */
        public int getChangesToBeMade() {
            return changesToBeMade;
        }

        /**
         * The number of revokes that have been done
         *
         * @return the number of revokes done
         */
        public int getRevokesDone() {
            return revokesDone;
        }

        /**
         * The number of devices that have been assigned
         *
         * @return the number of devices assigned
         */
        public int getAssignsDone() {
            return assignsDone;
        }
    }
}
