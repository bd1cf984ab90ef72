/*
 * Vehicle tuning with the same defaults as BasicVehicleSpec, plus four per-vehicle bytes read from
 * a stream. Its gear-based figures also change with the GameSettings hint level. load reads its
 * bytes in a fixed order and then resets the engine and handling constants to their defaults.
 */
import java.io.IOException;
import java.io.InputStream;

public final class VehicleSpec extends VehicleStats // vehicle spec
{

	public VehicleSpec()
	{
	    wheelBase = 1.0F;
	    wheelRadius = 1.0F;
	    weight = wheelBase + wheelRadius;
	    maxSpeed = 1500F;
	    gearRatio = maxSpeed;
	    brakeForce = (maxSpeed * 9.8F * 0.5F);
	    engineTorque = 150F;
	    engineRpmLimit = 0.5F;
	    turboBoost = 0.62831855F;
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
	
	public final void load( InputStream stream ) throws IOException 
	{
		// The stream must hold these bytes in this order: handling, drivetrainLoss, gearCount,
		// tuneLevel.
		handling        = StreamReader.readByte( stream );
		drivetrainLoss  = StreamReader.readByte( stream );
		gearCount       = StreamReader.readByte( stream );
		tuneLevel       = StreamReader.readByte( stream );
		
		
	    engineTorque = 150F;
	    engineRpmLimit = 0.5F;
	    turboBoost = 0.62831855F;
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
	
	public final float computeBraking()
    {
	        float f = 0.2F;
	        float f_tmp = (float)selectedGear;
	        if( GameSettings.getHintLevel() == 1 && selectedGear == 0 )
	        	f = 0.35F;
	        if( GameSettings.getHintLevel() == 0 && selectedGear > 0 )
	        	f_tmp = 0.65F * (float)selectedGear;
	        if(GameSettings.hintLevel == 2)
	        {
	        	// At hint level 2, gear 2 gives (14 - 2) * 9 / 7 * 80 / 20 ≈ 61.7. Math.min caps
	        	// the reduction of the first factor at 4.
	        	return (14 - Math.min(f_tmp, 4)) * (f_tmp * 2 + 5) / 7 * clutchRating / 20;
	        }
	        else
	        {
	        	// At level 0 the first factor is 0.75 and f_tmp is 0.65 * gear, so gear 2 gives
	        	// 0.75 * 7.3 / 7 * 80 ≈ 62.6. Level 1 in gear 0 gives 1.1 * 6 / 7 * 80 ≈ 75.4.
	        	return ( (float)0.75F  + (float)GameSettings.getHintLevel() * f) *(f_tmp + 6) / 7 * clutchRating;
	        }
    }

     public final float computeAcceleration()
     {
         float f = 0.2F;
         if( GameSettings.getHintLevel() == 1 && selectedGear == 0 )
            f = 0.35F;
         if(GameSettings.hintLevel == 2)
         {
        	// Gear 0 gives 5 / 7 * 150 / 2 ≈ 53.6. The float 7.0F keeps the division fractional.
        	return (selectedGear * 2 + 5) / 7.0F * engineTorque / 2;
         }
         else if(GameSettings.hintLevel == 1)
         {
        	return ( (float)0.75F + (float)GameSettings.getHintLevel() * f) *(selectedGear + 6) / 7 * engineTorque;
         }
         else
         {
            return ( (float)0.75F + (float)GameSettings.getHintLevel() * f) *(selectedGear * 2 + 5) / 7 * engineTorque;
         }
     }

    public final float computeTopGear()
    {
    	float f = 0.2F; 
        if( GameSettings.getHintLevel() == 1 && selectedGear == 0 )
            f = 0.35F;
        // At hint level 0 the factor is a flat 0.75, so gear 0's larger f has no effect.
        return ( (float)0.75F + (float)GameSettings.getHintLevel() * f ) *(selectedGear * 2 + 5)/7 *engineRpmLimit;
    }

    public final float computeSteerRate()
    {
        float f = 0.2F;
        if( GameSettings.getHintLevel() == 1 && selectedGear == 0 ) 
            f = 0.35F;
        return ( (float)0.75F + (float)GameSettings.getHintLevel() * f ) * (selectedGear * 2 + 5)/7 * idleRpm;
    }

    public final float computePower()
    {
        return rearTrack * (1.0F + (float)tuneLevel / 10);
    }
}
