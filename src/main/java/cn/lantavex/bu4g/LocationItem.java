package cn.lantavex.bu4g;

/**
 * One area of a level (province to village) as listed in the spinners, which show its name.
 */
public class LocationItem {
    public long id;
    public String name = "";

    @Override
    public String toString() {
        return name;
    }
}
