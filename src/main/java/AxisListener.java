/**
 * Empty driving-input callbacks; a subclass overrides only the throttle, brake or steering amounts
 * it needs.
 */
public abstract class AxisListener {
   public void pressThrottle(float amount) {
   }

   public void pressBrake(float amount) {
   }

   public void steerLeft(float amount) {
   }

   public void steerRight(float amount) {
   }
}
