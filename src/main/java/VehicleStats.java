/*
 * A base holder for a car's tuning values, filled from a stream by load and read through getters
 * and compute methods that scale raw values by small integer ratings. load reads five bytes and
 * then nineteen shorts. Each short is stored in hundredths with an offset of 1000, and three of
 * them are skipped. computePower and computeSteerRate also read GameSettings.hintLevel and
 * Vehicle.hardMode on each call, so their results follow those global settings without a reload.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class VehicleStats
{
    protected float weight = 0.0f;
    protected float wheelBase = 0.0f;
    protected float wheelRadius = 0.0f;
    protected float maxSpeed = 0.0f;
    protected float gearRatio = 0.0f;
    protected float brakeForce = 0.0f;
    protected float engineTorque = 0.0f;
    protected float engineRpmLimit = 0.0f;
    protected float turboBoost = 0.0f;
    protected float idleRpm = 0.0f;
    protected float clutchRating = 0.0f;
    protected float tireGrip = 0.0f;
    protected float steerRate = 0.0f;
    protected float steerLimit = 0.0f;
    protected float suspensionStiffness = 0.0f;
    protected float damping = 0.0f;
    protected float downforce = 0.0f;
    /**
     * Set to 70 here and in the constructor; load does not change it.
     */
    private float maxSteer = 70.0f;
    /**
     * Set to 1000 here and in the constructor; load does not change it.
     */
    private float brakeLimit = 1000.0f;
    protected float topSpeedBoost = 0.0f;
    protected float finalDrive = 0.0f;
    protected float rearTrack = 0.0f;
    
    /**
     * Stays 0.4 because load does not read it.
     */
    private float aeroFactor = 0.4f;
    
    protected float handling = 0.0f;
    protected float drivetrainLoss = 0.0f;
    protected int gearCount = 0;
    protected int tuneLevel = 0;
    protected int selectedGear = 0;
    /**
     * True when the fifth byte of the record is nonzero.
     */
    private boolean automatic = false;
    private float dragCoefficient = 0.0f;
    
    public final float getAeroFactor()
    {
        return this.aeroFactor;
    }
    
    public VehicleStats()
    {
        this.weight = 0.0f;
        this.wheelBase = 0.0f;
        this.wheelRadius = 0.0f;
        this.maxSpeed = 0.0f;
        this.gearRatio = 0.0f;
        this.brakeForce = 0.0f;
        this.engineTorque = 0.0f;
        this.engineRpmLimit = 0.0f;
        this.turboBoost = 0.0f;
        this.idleRpm = 0.0f;
        this.clutchRating = 0.0f;
        this.tireGrip = 0.0f;
        this.steerRate = 0.0f;
        this.steerLimit = 0.0f;
        this.suspensionStiffness = 0.0f;
        this.damping = 0.0f;
        this.downforce = 0.0f;
        this.maxSteer = 70.0f;
        this.brakeLimit = 1000.0f;
        this.topSpeedBoost = 0.0f;
        this.finalDrive = 0.0f;
        this.rearTrack = 0.0f;
        this.handling = 0.0f;
        this.drivetrainLoss = 0.0f;
        this.gearCount = 0;
        this.tuneLevel = 0;
        this.selectedGear = 0;
    }
    
    public final float getWeight()
    {
        return this.weight;
    }
    
    public final float getWheelBase()
    {
        return this.wheelBase;
    }
    
    public final float getWheelRadius()
    {
        return this.wheelRadius;
    }
    
    // the top speed in PlayerMotion.getSpeed() units (Vehicle's drag caps the speed at 10 * computePower());
    // the field maxSpeed holds the mass
    public final float getMaxSpeed()
    {
        return computePower();
    }
    
    public final float getGearRatio()
    {
        return this.gearRatio;
    }
    
    public final float getBrakeForce()
    {
        return this.brakeForce;
    }
    
    public float computeAcceleration()
    {
        // Each rating point adds a fifth of the raw value: drivetrainLoss 4 and engineTorque 10
        // give (4 + 1) / 5 * 10 = 10.
        return (this.drivetrainLoss + 1.0f) / 5.0f * this.engineTorque;
    }
    
    public float computeTopGear()
    {
        // Dividing by 5.0f keeps the fraction even though gearCount is an int; gearCount 2 gives
        // 0.6 of engineRpmLimit.
        return (this.gearCount + 1) / 5.0f * this.engineRpmLimit;
    }
    
    public final float getMaxSteerAngle()
    {
        return this.turboBoost;
    }

    public float computeSteerRate()
    {
        // On hint level 2 outside hard mode, handling above 3 counts at a tenth
        float handlingFraction = this.handling * 10.0f;
        if (GameSettings.hintLevel == 2 && !Vehicle.hardMode && this.handling > 3.0f)
        {
            // Example: handling 5 gives 50 - 18 = 32, so the factor is (3.2 + 1) / 5 = 0.84 of
            // idleRpm instead of 1.2.
            handlingFraction -= (this.handling - 3.0f) * 9.0f;
        }
        return (handlingFraction / 10.0f + 1.0f) / 5.0f * this.idleRpm;
    }
    
    public float computeBraking()
    {
        // Even a handling of 0 yields a fifth of clutchRating, since the factor is (handling + 1)
        // / 5.
        return (this.handling + 1.0f) / 5.0f * this.clutchRating;
    }
    
    public final float getClutchRating()
    {
        return this.tireGrip;
    }
    
    public final float getTireGrip()
    {
        return this.steerRate;
    }
    
    public final float getSteerRate()
    {
        return this.steerLimit;
    }
    
    public final float getSteerLimit()
    {
        return this.suspensionStiffness;
    }
    
    public final float getSuspension()
    {
        return this.damping;
    }
    
    public final float getMaxSteer()
    {
        return this.maxSteer;
    }
    
    public final float getBrakeLimit()
    {
        return this.brakeLimit;
    }

    public float computeTorque()
    {
        return this.topSpeedBoost * 2.0f;
    }
    
    public float getFinalDrive()
    {
        return this.finalDrive;
    }
    
    public float computePower()
    {
        if (GameSettings.hintLevel == 2 && !Vehicle.hardMode)
        {
            // Example: rearTrack 10 and tuneLevel 3 give 10 * 1.3 = 13, or 15.6 with the
            // hint-level-2 factor, which only applies while Vehicle.hardMode is off.
            return this.rearTrack * (1.0f + this.tuneLevel/10.0f) * 1.2f;
        }
        return this.rearTrack * (1.0f + this.tuneLevel/10.0f);
    }
    
    public final float getMaxGrip()
    {
        return this.downforce;
    }
    
    public void load(InputStream is) throws IOException
    {
        // The record layout is fixed: five single bytes in this order, then the shorts below, so
        // the reads must stay in this sequence to remain aligned.
        this.handling = StreamReader.readByte(is);
        this.drivetrainLoss = StreamReader.readByte(is);
        this.gearCount = StreamReader.readByte(is);
        this.tuneLevel = StreamReader.readByte(is);
        this.automatic = (StreamReader.readByte(is) != 0);
        // Each short decodes as (raw - 1000) / 100, so raw 1250 is 2.5 and raw 1000 is 0. maxSpeed
        // is then multiplied by 1000, so raw 1250 gives 2500, and brakeForce is that times 9.8
        // times 0.5.
        this.maxSpeed = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f * 1000.0f;
        this.brakeForce = this.maxSpeed * 9.8f * 0.5f;
        this.engineTorque = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.engineRpmLimit = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        // This value and the two stored at steerRate and steerLimit hold pi divided by the decoded
        // value; raw 1200 gives pi / 2. A raw 1000 divides by zero, which gives infinity in float
        // arithmetic rather than an exception.
        this.turboBoost = 3.1415927f / (((float)StreamReader.readShort(is) - 1000.0f) / 100.0f);
        this.clutchRating = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.idleRpm = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.tireGrip = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.steerRate = 3.1415927f / (((float)StreamReader.readShort(is) - 1000.0f) / 100.0f);
        this.steerLimit = 3.1415927f / (((float)StreamReader.readShort(is) - 1000.0f) / 100.0f);
        this.suspensionStiffness = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.damping = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.downforce = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.topSpeedBoost = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.finalDrive = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        this.rearTrack = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        // Three shorts are read and discarded so that the drag value is taken from the right
        // position in the stream.
        StreamReader.readShort(is);
        StreamReader.readShort(is);
        StreamReader.readShort(is);
        this.dragCoefficient = ((float)StreamReader.readShort(is) - 1000.0f) / 100.0f;
        
        // A car with both values at 3 gets them scaled down by 0.85
        if (this.handling == 3.0f && this.drivetrainLoss == 3.0f)
        {
            // Both ratings become 2.55, so the compute methods that use them scale by (2.55 + 1) /
            // 5 = 0.71 instead of 0.8.
            this.handling = 0.85f * this.handling;
            this.drivetrainLoss = 0.85f * this.drivetrainLoss;
        }
    }
    
    public final float getDragCoefficient()
    {
        return this.dragCoefficient;
    }
    
    public final boolean isAutomatic()
    {
        return this.automatic;
    }
    
    public final void setSkill(int gear)
    {
        // Stores one less than the argument, so setSkill(1) makes getSkill return 0.
        this.selectedGear = gear - 1;
    }
    
    public final int getSkill()
    {
        return this.selectedGear;
    }
}
