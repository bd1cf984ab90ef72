import javax.microedition.lcdui.Graphics;

public final class StreakParticles extends SnowEffect // streak particle effect
{    
    private float smoothedSpeed = 0.0F; // smoothed speed
    private float lastValue = 0.0F; // last Y value
    private float verticalSpeed = 0.0F; // vertical speed
    

    public StreakParticles( int particleCount, int width, int height ) 
    {
        super(20, width, height);
    }

    public final void initParticles() 
    {
        for( int index = 0; index < particleCount; index++ )
        {
            particleData[index] = new int[4]; // life, speed, lateral speed, streak length
            particlePos[index] = new float[2]; // x,y position
            
            resetParticle( index );
        }
    }
    
    private void resetParticle( int index ) 
    {
        spawnRangeX = 50;
        particlePos[index][0] = random.nextInt( width );
        particlePos[index][1] = random.nextInt( height );
        particleData[index][0] = random.nextInt( spawnRangeX );
        particleData[index][1] = random.nextInt( spawnRangeY );
        particleData[index][2] = 100 - random.nextInt(200);
        particleData[index][3] = 4 + random.nextInt(4);
    }

    public final void update(float deltaTime, float speed, float yPos)
    {
       swapDimensionsIfNeeded();
        int i = (int)(deltaTime * 60F);
        if(speed > 1.0F)
        {
            speed = 1.0F;
        }
        smoothedSpeed = (smoothedSpeed + speed / 3F) / 2.0F;
        verticalSpeed = -(lastValue - yPos) / deltaTime;
        lastValue = yPos;
        for(int index = 0; index < particleCount; index++)
        {
            float f = 180F * (particlePos[index][0] - (float)width / 2.0F) / (float)width; // scale x by width here
            float f1 = particlePos[index][1] - 2 * height / 5.0F; // off-set to give avg 0 at 2/5 height
            int[] aiLocal = particleData[index];
            aiLocal[0] = aiLocal[0] + i;
            aiLocal[1] = (int)((float)aiLocal[1] + 10F * speed);
            if(particleData[index][1] > 100)
            {
                particleData[index][1] = 100;
            }
            float[] afLocal = particlePos[index];
            afLocal[0] += deltaTime * (speed * f * 2.0F * width + particleData[index][2] * 10) / 250F;
            afLocal[1] += deltaTime * (particleData[index][1] / 6.0F + 100.0F + speed * f1 * 4F);
            if(particlePos[index][1] > height || particlePos[index][0] > width || particlePos[index][1] < 0.0F || 
                particlePos[index][0] < 0.0F || particleData[index][0] > spawnRangeX)
            {
                resetParticle(index);
            }
        }
    }

    public final void paint(Graphics g) 
    {
        int oldColor = g.getColor();
        for(int index = 0; index < particleCount; index++)
        {
            g.setColor(0x948D97);
            float f = 180F * (particlePos[index][0] - (float)width / 2.0F)/ (float)width;
            
            if (GameSettings.getActiveRotationIndex() == 0) 
            {
                g.drawLine((int)particlePos[index][0], (int)particlePos[index][1], 
                           (int)particlePos[index][0] +(int)((70F * verticalSpeed + smoothedSpeed * 2.0F * f * width + particleData[index][2] * 20) / 1000F), 
                           (int)particlePos[index][1] + particleData[index][3] );

                g.setColor(0x7B7563);
                
                g.drawLine((int)particlePos[index][0], (int)particlePos[index][1], 
                            (int)particlePos[index][0] + (int)((70F * verticalSpeed + smoothedSpeed * 2.0F * f * width + particleData[index][2] * 20) / 1000F) + 1, 
                            (int)particlePos[index][1] + particleData[index][3] );
   
            } 
            else if(GameSettings.getActiveRotationIndex() == 1)
            {
                g.drawLine( g.getClipWidth() - (int)particlePos[index][1], (int)particlePos[index][0], 
                                g.getClipWidth() - ((int)particlePos[index][1] + particleData[index][3]), 
                                (int)particlePos[index][0] +(int)((70F * verticalSpeed + smoothedSpeed * 2.0F * f * width + particleData[index][2] * 20) / 1000F));

                g.setColor(0x7B7563);
                g.drawLine(g.getClipWidth() - (int)particlePos[index][1], (int)particlePos[index][0], 
                g.getClipWidth() - ((int)particlePos[index][1] + particleData[index][3]), 
                (int)particlePos[index][0] +(int)((70F * verticalSpeed + smoothedSpeed * 2.0F * f * width + particleData[index][2] * 20) / 1000F) + 1);
                
            }
            else
            {
                g.drawLine((int)particlePos[index][1], g.getClipHeight() - (int)particlePos[index][0], 
                               (int)particlePos[index][1] + particleData[index][3], 
                               g.getClipHeight() -((int)particlePos[index][0] +(int)((70F * verticalSpeed + smoothedSpeed * 2.0F * f * width + particleData[index][2] * 20) / 1000F)));

                g.setColor(0x7B7563);
                g.drawLine((int)particlePos[index][1], g.getClipHeight() - (int)particlePos[index][0], 
                               (int)particlePos[index][1] + particleData[index][3], 
                               g.getClipHeight() -((int)particlePos[index][0] +(int)((70F * verticalSpeed + smoothedSpeed * 2.0F * f * width + particleData[index][2] * 20) / 1000F) + 1));
            }
        }

        g.setColor(oldColor); 
    }
}
