/*
 * Draws a field of short two-tone line streaks that stream away from a point at horizontal centre
 * and 2/5 of screen height. The streaks move faster as speed grows and lean with the camera's turn
 * rate. initParticles must run first to allocate each particle's arrays. update then advances
 * every particle once per frame and respawns any that leave the screen or outlive their phase.
 * paint draws them for the current screen rotation. All three work on the per-particle arrays and
 * screen size held by SnowEffect.
 */
import javax.microedition.lcdui.Graphics;

public final class StreakParticles extends SnowEffect // streak particle effect
{    
    /**
     * Each update sets this to the average of its old value and speed / 3. At constant speed 1 it
     * goes 0.167, 0.25, 0.29 and on toward 1/3.
     */
    private float smoothedSpeed = 0.0F; // smoothed speed
    private float lastYaw = 0.0F; // last camera yaw
    private float yawRate = 0.0F; // camera yaw change per second
    

    public StreakParticles( int particleCount, int width, int height ) 
    {
        super(particleCount, width, height);
    }

    public final void initParticles() 
    {
        for( int index = 0; index < m_particleCount; index++ )
        {
            m_particleState[index] = new int[4]; // life, speed, lateral speed, streak length
            m_position[index] = new float[2]; // x,y position
            
            resetParticle( index );
        }
    }
    
    /**
     * Respawns a particle at a random point and also resets the shared m_maxPhase to 50. Starting
     * age is 0..49, lateral speed is -99..100 and streak length is 4..7 pixels.
     */
    private void resetParticle( int index ) 
    {
        m_maxPhase = 50;
        m_position[index][0] = m_random.nextInt( m_screenWidth );
        m_position[index][1] = m_random.nextInt( m_screenHeight );
        m_particleState[index][0] = m_random.nextInt( m_maxPhase );
        m_particleState[index][1] = m_random.nextInt( m_maxIntensity );
        m_particleState[index][2] = 100 - m_random.nextInt(200);
        m_particleState[index][3] = 4 + m_random.nextInt(4);
    }

    public final void update(float deltaTime, float speed, float yaw)
    {
       swapDimensionsIfNeeded();
        // Age is counted in 1/60 s steps: at 30 fps a deltaTime of 0.033 gives 2. Any deltaTime
        // under 1/60 truncates to 0, so particles do not age that frame.
        int phaseStep = (int)(deltaTime * 60F);
        // Only the upper bound is clamped; negative speed passes through.
        if(speed > 1.0F)
        {
            speed = 1.0F;
        }
        smoothedSpeed = (smoothedSpeed + speed / 3F) / 2.0F;
        // Divides by deltaTime, so a zero step yields an infinite or NaN rate.
        yawRate = -(lastYaw - yaw) / deltaTime;
        lastYaw = yaw;
        for(int index = 0; index < m_particleCount; index++)
        {
            // dx runs from -90 at the left edge to 90 at the right, so faster speed pushes
            // particles outward from the centre.
            float dx = 180F * (m_position[index][0] - m_screenWidth / 2.0F) / m_screenWidth; // scale x by width here
            float dy = m_position[index][1] - 2 * m_screenHeight / 5.0F; // off-set to give avg 0 at 2/5 height
            m_particleState[index][0] = m_particleState[index][0] + phaseStep;
            // Intensity climbs by 10 * speed per frame, is capped at 100, and then adds to
            // vertical speed.
            m_particleState[index][1] = (int)(m_particleState[index][1] + 10F * speed);
            if(m_particleState[index][1] > 100)
            {
                m_particleState[index][1] = 100;
            }
            m_position[index][0] += deltaTime * (speed * dx * 2.0F * m_screenWidth + m_particleState[index][2] * 10) / 250F;
            m_position[index][1] += deltaTime * (m_particleState[index][1] / 6.0F + 100.0F + speed * dy * 4F);
            // A particle respawns when it leaves any edge or once its age passes m_maxPhase.
            if(m_position[index][1] > m_screenHeight || m_position[index][0] > m_screenWidth || m_position[index][1] < 0.0F || 
                m_position[index][0] < 0.0F || m_particleState[index][0] > m_maxPhase)
            {
                resetParticle(index);
            }
        }
    }

    public final void paint(Graphics g) 
    {
        // The colour is saved and restored so the streaks leave the caller's drawing colour
        // unchanged.
        int oldColor = g.getColor();
        for(int index = 0; index < m_particleCount; index++)
        {
            g.setColor(0x948D97);
            float dx = 180F * (m_position[index][0] - m_screenWidth / 2.0F)/ m_screenWidth;
            
            if (GameSettings.getActiveRotationIndex() == 0) 
            {
                // The streak tip is offset sideways by (70 * yawRate + smoothedSpeed * 2 * dx *
                // width + lateral * 20) / 1000 and downward by the streak length. Example:
                // smoothedSpeed 0.25, dx 45 and width 240, with no yaw and no lateral speed, give
                // 5400 / 1000 = 5 pixels.
                g.drawLine((int)m_position[index][0], (int)m_position[index][1], 
                           (int)m_position[index][0] +(int)((70F * yawRate + smoothedSpeed * 2.0F * dx * m_screenWidth + m_particleState[index][2] * 20) / 1000F), 
                           (int)m_position[index][1] + m_particleState[index][3] );

                // The second, darker line ends one pixel further along, giving each streak a
                // two-pixel edge.
                g.setColor(0x7B7563);
                
                g.drawLine((int)m_position[index][0], (int)m_position[index][1], 
                            (int)m_position[index][0] + (int)((70F * yawRate + smoothedSpeed * 2.0F * dx * m_screenWidth + m_particleState[index][2] * 20) / 1000F) + 1, 
                            (int)m_position[index][1] + m_particleState[index][3] );
   
            } 
            else if(GameSettings.getActiveRotationIndex() == 1)
            {
                // Rotation 1 maps (x, y) to (clipWidth - y, x).
                g.drawLine( g.getClipWidth() - (int)m_position[index][1], (int)m_position[index][0], 
                                g.getClipWidth() - ((int)m_position[index][1] + m_particleState[index][3]), 
                                (int)m_position[index][0] +(int)((70F * yawRate + smoothedSpeed * 2.0F * dx * m_screenWidth + m_particleState[index][2] * 20) / 1000F));

                g.setColor(0x7B7563);
                g.drawLine(g.getClipWidth() - (int)m_position[index][1], (int)m_position[index][0], 
                g.getClipWidth() - ((int)m_position[index][1] + m_particleState[index][3]), 
                (int)m_position[index][0] +(int)((70F * yawRate + smoothedSpeed * 2.0F * dx * m_screenWidth + m_particleState[index][2] * 20) / 1000F) + 1);
                
            }
            else
            {
                // Any other rotation maps (x, y) to (y, clipHeight - x).
                g.drawLine((int)m_position[index][1], g.getClipHeight() - (int)m_position[index][0], 
                               (int)m_position[index][1] + m_particleState[index][3], 
                               g.getClipHeight() -((int)m_position[index][0] +(int)((70F * yawRate + smoothedSpeed * 2.0F * dx * m_screenWidth + m_particleState[index][2] * 20) / 1000F)));

                g.setColor(0x7B7563);
                g.drawLine((int)m_position[index][1], g.getClipHeight() - (int)m_position[index][0], 
                               (int)m_position[index][1] + m_particleState[index][3], 
                               g.getClipHeight() -((int)m_position[index][0] +(int)((70F * yawRate + smoothedSpeed * 2.0F * dx * m_screenWidth + m_particleState[index][2] * 20) / 1000F) + 1));
            }
        }

        g.setColor(oldColor); 
    }
}
