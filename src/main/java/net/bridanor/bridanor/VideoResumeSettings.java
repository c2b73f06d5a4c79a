/*
 * Resume state for a video: last position, total duration and the wall-clock time when holding
 * ended.
 */
package net.bridanor.bridanor;

public class VideoResumeSettings {

    long lastPosition = 0;
    long totalDuration = 0;
    long unholdUptime = 0;

    public boolean hasTimeLeft() {

                long uptime = System.currentTimeMillis() - unholdUptime;

                // Elapsed wall-clock milliseconds are added to the last position. With
                // lastPosition 4000, totalDuration 10000 and 5000 elapsed, 9000 is less than
                // 10000, so it returns true. With 6000 elapsed the sum reaches 10000, so it
                // returns false.
                if (this.lastPosition + uptime < totalDuration) {

                    return true;
                }

                return false;
    }

    public String toString() {

        return "VideoResumeSettings(lastPosition="+lastPosition + ";totalDuration="+totalDuration + ";unholdUptime="+unholdUptime + ")";
    }
}
