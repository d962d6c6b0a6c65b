/*
 * A camera point found near the car and its distance in metres. weight orders the hits for
 * WeightComparator; it is the distance, so the nearest point comes first.
 */
package app.drive;

public final class AlertHit {
    public final RoadCameraInfo camera;
    public final float distance;
    public final float weight;

    public AlertHit(RoadCameraInfo camera, float distance) {
        this.camera = camera;
        this.distance = distance;
        this.weight = distance;
    }
}
