import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job 6, the quick race, run in the game behind the licence check as a player runs it: title "Quick race" (132),
 * the race setup panel (one lap, opponents), the car panel, then the race: countdown, HUD, finish, standings; retry
 * from the standings, and continue back to the title.
 */
public class RaceQuickTest {
    private static final int FIRE = -5, RETRY = -6, DOWN = -2, RIGHT = -4;

    @Test
    public void aQuickRaceRunsToTheStandingsIsRetriedAndLeft() throws Exception {
        GameSettings.setPremiumOn(true);
        final MainCanvas canvas = Game.start();
        log("start"); waitPanel(0); log("title");

        for (int i = 0; i < 12 && selected() != 132; i++) {
            press(RIGHT);
        }
        press(FIRE);
        log("waiting 113"); waitPanel(113); log("113");
        // opponents: down to the row "Opponents" (133), and along it from none
        for (int i = 0; i < 8 && row() != 133; i++) {
            press(DOWN);
        }
        OptionSelector row = (OptionSelector) menu().currentPanel.getSelectedItem();
        press(RIGHT);
        int opponents = row.selectedIndex;
        assertTrue(opponents > 0);
        press(FIRE);
        waitPanel(125);
        press(FIRE);

        log("loading"); ChoiceScreen race = loaded(null); log("loaded");
        int cars = race.getRacerCount();
        assertEquals("the player and the opponents", opponents + 1, cars);
        assertEquals(1, race.getLapCount());
        GameHud hud = race.getHud();
        assertEquals(0, hud.firstValue);
        drive(race, hud); log("driven");
        assertEquals("laps on the HUD", race.getLapCount(), field(hud, "rightTotal"));
        assertEquals("cars on the HUD", cars, field(hud, "count"));
        assertNotNull("minimap", field(hud, "frameImage"));
        // the standings: the cars in the order they crossed the line, the player among them
        int place = 0;
        for (int i = 0; i < cars; i++) {
            Vehicle car = race.carSet.getCar(race.finishOrder[i]);
            if (race.finishOrder[i] == 0) {
                place = i;
            }
            if (i > 0 && car.isRetired()) {
                assertTrue(race.carSet.getCar(race.finishOrder[i - 1]).getDistanceTravelled() <= car.getDistanceTravelled());
            }
        }
        assertTrue(race.carSet.getCar(race.finishOrder[place]).isRetired());
        assertTrue(place == 0 || race.carSet.getCar(race.finishOrder[place - 1]).isRetired());

        // retry: the same race again, the player on the grid behind as many cars as it beat
        Game.press(RETRY);
        ChoiceScreen again = loaded(race); log("loaded2");
        assertEquals(cars - 1 - place, again.getRacerPosition(0));
        drive(again, again.getHud()); log("driven2");

        // continue: back to the title menu
        Game.press(FIRE);
        assertTrue("title", Game.waitFor(10000, new Game.Condition() {
            public boolean holds() {
                return canvas.getMenuScreen() instanceof GameScreen && RaceScreen2.state == 21 && panel() == 0;
            }
        }));
    }

    /** Waits for a new quick race to load and show its start screen. */
    private static ChoiceScreen loaded(final ChoiceScreen before) {
        assertTrue("race loaded", Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return race() instanceof ChoiceScreen && race() != before && RaceScreen2.state == 22;
            }
        }));
        return (ChoiceScreen) race();
    }

    /** Starts the race with a key, checks the countdown and drives the player's car to the standings. */
    private static void drive(ChoiceScreen race, GameHud hud) throws Exception {
        Game.press(FIRE);
        assertTrue(Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return RaceScreen2.state == 24;
            }
        }));
        RaceDriver driver = new RaceDriver(race, true);
        int speed = 0, countdown = 0;
        long end = System.currentTimeMillis() + 60000;
        while (RaceScreen2.state == 24 && System.currentTimeMillis() < end) {
            driver.step(System.currentTimeMillis());
            speed = Math.max(speed, ((Integer) field(hud, "bonus")).intValue());
            countdown |= 1 << Math.min(((Byte) field(hud, "countdownStep")).byteValue(), 4);
            Game.pause(20);
        }
        driver.stop();
        assertEquals("standings", 27, RaceScreen2.state);
        assertEquals("countdown 3, 2, 1, go", 0x1F, countdown);
        assertTrue("speed on the HUD", speed > 0);
        assertTrue("race time on the HUD", hud.firstValue > 0);
        assertTrue(race.carSet.getCar(0).isRetired());
    }

    private static MainMenu menu() {
        return (MainMenu) KORa.m_pCanvas.getMenuScreen();
    }

    /** Title text id of the settled menu panel, -1 while none is. */
    private static int panel() {
        GameObject screen = KORa.m_pCanvas.getMenuScreen();
        if (!(screen instanceof MainMenu) || menu().currentPanel == null || menu().pendingPanel != null) {
            return -1;
        }
        return ((WrappedLabel) menu().currentPanel.items[0]).getTextId();
    }

    private static int selected() {
        Widget item = menu().currentPanel.getSelectedItem();
        return item instanceof WrappedLabel ? ((WrappedLabel) item).getTextId() : -1;
    }

    /** Title text id of the selected option row. */
    private static int row() {
        Widget item = menu().currentPanel.getSelectedItem();
        return item instanceof OptionSelector ? ((OptionSelector) item).titleItem.getTextId() : -1;
    }

    private static void waitPanel(final int title) {
        assertTrue("panel " + title, Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                if (SceneView.isActive()) {
                    Game.press(FIRE);
                }
                return panel() == title && !SceneView.isActive();
            }
        }));
    }

    /** Holds the key until the menu has taken it. */
    static long T0 = System.currentTimeMillis();
    static void log(String w) { System.out.println((System.currentTimeMillis() - T0) + " " + w); }
    private static void press(final int key) {
        log("press " + key);
        KORa.m_pCanvas.keyPressed(key);
        Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return menu().pendingKey != key;
            }
        });
        KORa.m_pCanvas.keyReleased(key);
        Game.pause(200);
    }

    private static Object race() {
        try {
            return field(KORa.m_pCanvas, "activeScreen");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }
}
