/**
 * Sets fixed base values at construction, and scales torque and final drive by global GameSettings
 * factors.
 */
public final class VehicleParams extends VehicleStats
{
	
    public VehicleParams()
    {
        wheelBase = 1.000000F;
        wheelRadius = 1.000000F;
        weight = wheelBase + wheelRadius;
        gearRatio = 1500F;
    }
    
    public final float computeTorque()
    {
        // At tuneLevel 4, (4+3)/7 equals 1, so the result is topSpeedBoost times scaleY.
        return topSpeedBoost * GameSettings.scaleY * (float) (tuneLevel + 3) / 7F;
    }

    public final float getFinalDrive()
    {
        return finalDrive * GameSettings.scaleX;
    }
}
