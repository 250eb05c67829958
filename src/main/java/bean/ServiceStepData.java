/*
 * Data holder pairing a long collect_time with an int steps count; both default to zero, and the
 * setters accept any value.
 */
package bean;

public class ServiceStepData {

    private long collect_time;
    private int steps;

    public long getCollect_time() {
        return collect_time;
    }

    public void setCollect_time(long collect_time) {
        this.collect_time = collect_time;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
