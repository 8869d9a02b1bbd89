package cn.zalleno.mapsdk.internal;

/** Point picking on the plan page: cancelled when given up, finished once ended with its result. */
public final class PointPicker {
    public boolean cancelled;
    public boolean finished;
    public Object result;

    public void finish(Object result) {
        finished = true;
        this.result = result;
    }
}
