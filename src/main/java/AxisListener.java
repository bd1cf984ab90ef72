public abstract class AxisListener {
   public void onPitchChanged(float from) {
   }

   public void onYawChanged(float from) {
   }

   public void onRollChanged(float from) {
   }

   public void onScaleChanged(float from) {
   }
}
