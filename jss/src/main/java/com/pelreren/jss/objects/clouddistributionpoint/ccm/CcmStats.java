/*
 * Mutable bean holding usage counters for uploads and downloads. Each direction has a count and a
 * byte total, kept separately for the month and the year, plus the instant the figures were
 * recorded. A new instance starts with every counter at zero and a null timestamp. CcmStatsHelper
 * loads it from one database row and saves it back to that row.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import org.joda.time.DateTime;

public class CcmStats {
        /**
         * Null on a new bean. A null timestamp is stored as 0 and loads back as the epoch instant.
         */
        private DateTime timeStamp;

        /**
         * Counters are longs, so byte totals larger than Integer.MAX_VALUE still fit.
         */
        private long monthUpCount;
        private long monthUpBytes;
        private long monthDownCount;
        private long monthDownBytes;

        /**
         * Year figures are separate fields and are not derived from the monthly ones.
         */
        private long yearUpCount;
        private long yearUpBytes;
        private long yearDownCount;
        private long yearDownBytes;

        public DateTime getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(DateTime timeStamp) {
            this.timeStamp = timeStamp;
        }

        public long getMonthUpCount() {
            return monthUpCount;
        }

        public void setMonthUpCount(long monthUpCount) {
            this.monthUpCount = monthUpCount;
        }

        public long getMonthUpBytes() {
            return monthUpBytes;
        }

        public void setMonthUpBytes(long monthUpBytes) {
            this.monthUpBytes = monthUpBytes;
        }

        public long getMonthDownCount() {
            return monthDownCount;
        }

        public void setMonthDownCount(long monthDownCount) {
            this.monthDownCount = monthDownCount;
        }

        public long getMonthDownBytes() {
            return monthDownBytes;
        }

        public void setMonthDownBytes(long monthDownBytes) {
            this.monthDownBytes = monthDownBytes;
        }

        public long getYearUpCount() {
            return yearUpCount;
        }

        public void setYearUpCount(long yearUpCount) {
            this.yearUpCount = yearUpCount;
        }

        public long getYearUpBytes() {
            return yearUpBytes;
        }

        public void setYearUpBytes(long yearUpBytes) {
            this.yearUpBytes = yearUpBytes;
        }

        public long getYearDownCount() {
            return yearDownCount;
        }

        public void setYearDownCount(long yearDownCount) {
            this.yearDownCount = yearDownCount;
        }

        public long getYearDownBytes() {
            return yearDownBytes;
        }

        public void setYearDownBytes(long yearDownBytes) {
            this.yearDownBytes = yearDownBytes;
        }
}
