/**
 * Fixed default tuning for a vehicle, plus figures derived from it by gear: each compute method
 * scales one tuned field by a factor built from selectedGear, and computePower raises rearTrack by
 * a tenth per tuneLevel.
 */
public final class BasicVehicleSpec extends VehicleStats // basic car spec
{

	public BasicVehicleSpec()
	{
	    wheelBase = 1.0F;
	    wheelRadius = 1.0F;
	    weight = wheelBase + wheelRadius;
	    maxSpeed = 1500F;
	    gearRatio = maxSpeed;
	    brakeForce = (maxSpeed * 9.8F * 0.5F);
	    engineTorque = 150F;
	    engineRpmLimit = 0.5F;
	    turboBoost = 1.0471976F;
	    clutchRating = 80F;
	    idleRpm = 20F;
	    tireGrip = -30F;
	    steerRate = 0.7853982F;
	    steerLimit = 1.5707964F;
	    suspensionStiffness = 60F;
	    damping = 30F;
	    downforce = 2.0F;
	    topSpeedBoost = -20F;
	    finalDrive = -20F;
	    rearTrack = 1.3F;
	    topSpeedBoost = -6F;
	    finalDrive = -3F;
	    rearTrack = 1.3F;
	}
	
	
	
	/**
	 * Gear 0 sets f to 0.35 and f_tmp to 0, giving 1.1 * 5 / 7 * 80 ≈ 62.9. Gear 1 shrinks f_tmp
	 * to 0.7, giving 0.95 * 6.4 / 7 * 80 ≈ 69.5.
	 */
	public final float computeBraking()
    {
	        float f = 0.2F;
	        float f_tmp = (float)selectedGear;
	        if( selectedGear == 0 )
	        	f = 0.35F;
	        if( selectedGear == 1 )
	        	f_tmp = (float)selectedGear * 0.7F;
	        return (f + (float)0.75F) *(f_tmp * 2 + 5)/7 * clutchRating;
    }

     public final float computeAcceleration()
     {
         float f = 0.2F;
         if( selectedGear == 0 )
            f = 0.35F;
        return (f + (float)0.75F ) *(selectedGear * 2 + 5)/7 * engineTorque;
    }

    public final float computeTopGear()
    {
    	float f = 0.2F; 
        if( selectedGear == 0 )
            f = 0.35F;
        return (f + (float)0.75F ) *(selectedGear * 2 + 5)/7 *engineRpmLimit;
    }

    public final float computeSteerRate()
    {
        float f = 0.2F;
        if( selectedGear == 0 ) 
            f = 0.35F;
        return (f + (float)0.75F ) *(selectedGear * 2 + 5)/7 * idleRpm;
    }

    /**
     * The float cast keeps the tenth fractional, so tuneLevel 5 gives 1.3 * 1.5 = 1.95.
     */
    public final float computePower()
    {
        return rearTrack * (1.0F + (float)tuneLevel / 10);
    }
}
