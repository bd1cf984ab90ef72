// Stand-in for the awards class of the outside SDK that the game calls on a touch (MainCanvas.pointerPressed),
// which no registry serves. Plain: the SDK keeps no touch state here.

public final class Awards {
    private Awards() {
    }

    public static void clearTouchState() {
    }
}
