/*
 * Base for the screens and game states that MainCanvas drives. Subclasses must supply the
 * per-frame update, 3D and 2D rendering, and command and key handling, while the lifecycle and
 * pointer hooks default to doing nothing. Touch input reaches onCommand through checkSoftKeys, and
 * a pointer release is passed to onKey as code 0.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject
{
    /**
     * Canvas that hosts this object; null when built with the no-argument constructor.
     */
    public MainCanvas owner = null;
    
    public GameObject()
    {
        this.owner = null;
    }
    
    public GameObject(final MainCanvas owner)
    {
        this.owner = owner;
    }
    
    public void onStart()
    {
    }
    
    public void onRaceEnd()
    {
    }
    
    public void onDeactivate()
    {
    }
    
    public void onActivate()
    {
    }
    
    public void onRaceStart()
    {
    }
    
    public abstract void update(final float p0);
    
    public abstract void render3D();
    
    public abstract void render(final Graphics p0);
    
    public void renderOverlay(final Graphics graphics)
    {
    }
    
    protected abstract void onCommand(final int p0);
    
    protected abstract void onKey(final int p0);
    
    public void onDispose()
    {
    }
    
    public void onPointerPressed(final int n, final int n2)
    {
    }
    
    public boolean checkSoftKeys(final int n, final int n2)
    {
        boolean b = false;
        // A press in the 70-pixel square at the bottom-left sends command -202 and one at the
        // bottom-right sends -203. The buzz needs a filled ButtonBar slot, but the command is sent
        // either way and the result reports whether any corner was hit.
        if (n < 70 && n2 > UiResources.offsetY - 70)
        {
            if (ButtonBar.getInstance().getLeftSlot() != null)
            {
                KORa.buzz();
            }
            b = true;
            this.onCommand(-202);
        }
        if (n > UiResources.offsetX - 70 && n2 > UiResources.offsetY - 70)
        {
            if (ButtonBar.getInstance().getRightSlot() != null)
            {
                KORa.buzz();
            }
            b = true;
            this.onCommand(-203);
        }
        return b;
    }
    
    public void clearHandledKey()
    {
    }
    
    public void onPointerReleased(final int n, final int n2)
    {
        this.onKey(0);
    }
}
