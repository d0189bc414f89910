/*
 * Runs every test against one game that is launched once and waited past its loading screen. Each
 * test first brings the game to a known screen with reach, whatever screen the previous test left.
 * Keys go in through the driver. Any direct change to balls, board or players runs inside onFrame,
 * on the animation thread between frames. Private fields and methods are read and called by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PImage;
import processing.core.PVector;

/** The jobs from the board fly-over to abandoning a round, and the rules they rest on, on one running game. */
public class PowerslideTest {
    private static SketchDriver driver;
    private static Powerslide game;

    @BeforeClass
    public static void start() {
        driver = SketchDriver.launch();
        game = driver.sketch;
        // Keys only take effect after loading, and reach depends on them.
        driver.waitFor(() -> game.state != game.LOADING, 60);
    }

    @AfterClass
    public static void quit() {
        driver.quit();
    }

    private static Powerslide.Player player(int index) {
        // Index 0 is player one, steered by the arrows; index 1 is player two, steered by WASD.
        return ((Powerslide.Player[]) SketchDriver.get(game, "players"))[index];
    }

    /** BACKSPACE, then ENTER until the given screen shows, as a player gets there from any screen. */
    private static void reach(int target) {
        driver.press(KeyEvent.VK_BACK_SPACE);
        driver.waitFor(() -> game.state == game.BOARD_LAYOUT, 30);
        // ENTER moves one step along this order. The target must be one of these four states, or
        // the loop runs past the array's end.
        int[] order = {game.BOARD_LAYOUT, game.SHOWING_BOARD, game.STARTING_GAME, game.PLAYING};
        // For BOARD_LAYOUT no ENTER is pressed; for PLAYING, three are.
        for (int i = 0; order[i] != target; i++) {
            // next is copied into its own local so that the lambda can capture it.
            int next = order[i + 1];
            driver.press(KeyEvent.VK_ENTER);
            driver.waitFor(() -> game.state == next, 30);
        }
    }

    @Test
    public void flyOverEndsOnTheStartScreenAndEnterSkipsIt() {
        reach(game.SHOWING_BOARD);
        driver.waitFor(() -> game.state == game.STARTING_GAME, 60);
        // Letting the fly-over run to its end leaves show_board_x near 0.
        assertTrue((Float) SketchDriver.get(game, "show_board_x") < 0.02f);

        reach(game.SHOWING_BOARD);
        driver.press(KeyEvent.VK_ENTER);
        driver.waitFor(() -> game.state == game.STARTING_GAME, 10);
        // Skipping with ENTER leaves show_board_x above 0.5, so the fly-over was cut short.
        assertTrue((Float) SketchDriver.get(game, "show_board_x") > 0.5f);
    }

    @Test
    public void enterStartsARoundOfFourBallsEachThatRollDown() {
        reach(game.PLAYING);
        assertEquals(8, game.balls.size());
        assertEquals(4, player(0).numOfBalls());
        assertEquals(4, player(1).numOfBalls());
        float lead = leadX();
        // Without any key pressed, the leading ball moves at least 0.005 down the board within 30
        // s.
        driver.waitFor(() -> leadX() > lead + 0.005f, 30);
    }

    private float leadX() {
        // Read on the animation thread, so the ball is not read in the middle of an update.
        return driver.onFrame(() -> game.firstBall().coords()[0]);
    }

    @Test
    public void arrowsEnterAndShiftSteerPlayerOne() {
        steer(0, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_W, KeyEvent.VK_ENTER, KeyEvent.VK_SHIFT);
    }

    @Test
    public void wasdSpaceAndCtrlSteerPlayerTwo() {
        steer(1, KeyEvent.VK_D, KeyEvent.VK_W, KeyEvent.VK_UP, KeyEvent.VK_SPACE, KeyEvent.VK_CONTROL);
    }

    /**
     * right and up are this player's keys, othersUp is the other player's up key, drop adds a
     * force point and change switches between pushing and pulling.
     */
    private void steer(int index, int right, int up, int othersUp, int drop, int change) {
        reach(game.PLAYING);
        Powerslide.Player player = player(index);
        float x = SketchDriver.get(player, "x");
        driver.press(right);
        driver.waitFor(() -> (Float) SketchDriver.get(player, "x") > x + 0.1f, 10);
        driver.release(right);

        // the other player's keys leave this player's held direction alone
        driver.press(up);
        driver.press(othersUp);
        driver.release(othersUp);
        driver.frames(2);
        // The magnitudes of all acceleration slots add up to 1, so exactly this player's held up
        // direction remains after the other player's key goes up.
        float held = 0;
        for (PVector slot : (PVector[]) SketchDriver.get(player, "accelerations")) {
            held += slot.mag();
        }
        driver.release(up);
        assertEquals(1f, held, 1e-6f);

        // Three drops fill three force points; the oldest is remembered so the test can see it
        // dropped later.
        for (int i = 0; i < 3; i++) {
            driver.press(drop);
        }
        driver.frames(2);
        Object first = player.forcePoints().get(0);
        assertEquals("Pushing", player.forceDirectionToString());
        driver.press(change);
        driver.press(drop);
        driver.frames(2);
        assertEquals("Pulling", player.forceDirectionToString());
        // a fourth point drops the oldest
        assertEquals(3, player.forcePoints().size());
        assertFalse(player.forcePoints().contains(first));

        // Point 0 is an older pushing point and pushes the ball away. Point 2 is the new pulling
        // point and pulls it in.
        assertTrue(forceAway((Powerslide.ForcePoint) player.forcePoints().get(0)) > 0);
        assertTrue(forceAway((Powerslide.ForcePoint) player.forcePoints().get(2)) < 0);
    }

    /** Puts a ball 20 units down the board from the point and returns the point's force on it along the way from the point to the ball. */
    private float forceAway(Powerslide.ForcePoint point) {
        // 20 / boardlen turns 20 board units into the 0 to 1 position used by place. player_forces
        // is cleared first, so its first entry is this point's force. The dot product with the
        // vector from the point to the ball is positive for a push and negative for a pull.
        return driver.onFrame(() -> {
            Powerslide.Ball ball = (Powerslide.Ball) game.balls.get(0);
            float y = SketchDriver.get(point, "y");
            ball.place(point.x() + 20f / game.board.boardlen(), y, 0);
            ArrayList forces = SketchDriver.get(ball, "player_forces");
            forces.clear();
            point.drag();
            float[] from = game.board.getCoords(point.x(), y), to = game.board.getCoords(ball.coords()[0], ball.coords()[1]);
            return ((PVector) forces.get(0)).dot(new PVector(to[0] - from[0], to[1] - from[1], to[2] - from[2]));
        });
    }

    @Test
    public void stirringDyesTheBoardAndTheDyeFades() {
        reach(game.STARTING_GAME);
        driver.frames(2);
        // The start screen begins with no dye on the board.
        assertEquals(0, dyedCells());
        driver.onFrame(() -> {
            // Stirs the middle of the board, directly on the animation thread.
            game.board.addForce(0.5f, 0.5f, 0.02f, 0f);
            return null;
        });
        driver.frames(2);
        assertTrue(dyedCells() > 0);
        // All dye must have faded back to white within 60 s.
        driver.waitFor(() -> dyedCells() == 0, 60);
    }

    private int dyedCells() {
        return driver.onFrame(() -> {
            PImage image = game.board.fluidImg();
            int dyed = 0;
            for (int pixel : image.pixels) {
                // Alpha is masked off, so a pixel counts as dyed whenever its colour is not pure
                // white.
                if ((pixel & 0xffffff) != 0xffffff) {
                    dyed++;
                }
            }
            return dyed;
        });
    }

    @Test
    public void aBallInTheGoalWinsTheRoundThenTheNextBoardShows() {
        reach(game.PLAYING);
        Powerslide.Player red = player(1);
        int points = red.points();
        Powerslide.GameBoard board = game.board;
        driver.onFrame(() -> {
            Powerslide.Ball finisher = null;
            for (int i = 0; i < game.balls.size(); i++) {
                Powerslide.Ball ball = (Powerslide.Ball) game.balls.get(i);
                // Every ball is put level at 0.95, which is short of the goal (block 991 onward).
                // The finisher moved to 1 is then the only ball in the goal.
                ball.place(0.95f, i / 8f, 0);
                if (ball.player() == red) {
                    finisher = ball;
                }
            }
            finisher.place(1f, 0.5f, 0);
            return null;
        });
        driver.waitFor(() -> game.state == game.SHOWING_WINNER, 10);
        assertEquals(game.FINISH_FIRST, game.way_of_win);
        // Finishing first adds 4 points to red here.
        assertEquals(points + 4, red.points());
        driver.waitFor(() -> game.state == game.BOARD_LAYOUT, 30);
        // Each new round gets a new board.
        assertNotSame(board, game.board);
        driver.waitFor(() -> game.state == game.SHOWING_BOARD, 30);
    }

    @Test
    public void leavingTheOpponentBehindWinsAPointPerBallLeftAndEnterSkipsTheScreens() {
        reach(game.PLAYING);
        Powerslide.Player green = player(0);
        int points = green.points();
        driver.onFrame(() -> {
            int ahead = 0;
            for (int i = 0; i < game.balls.size(); i++) {
                Powerslide.Ball ball = (Powerslide.Ball) game.balls.get(i);
                // && short-circuits, so ahead counts only green balls. Green's first two go to 0.5
                // and every other ball to 0, which leaves red behind. That wins green 2 points.
                ball.place(ball.player() == green && ahead++ < 2 ? 0.5f : 0f, 0.5f, 0);
            }
            return null;
        });
        driver.waitFor(() -> game.state == game.SHOWING_WINNER, 10);
        assertEquals(game.LEAVE_BEHIND, game.way_of_win);
        assertEquals(points + 2, green.points());

        driver.press(KeyEvent.VK_ENTER);
        // ENTER skips the winner screen, and then the board layout, each within 3 s.
        driver.waitFor(() -> game.state == game.BOARD_LAYOUT, 3);
        driver.press(KeyEvent.VK_ENTER);
        driver.waitFor(() -> game.state == game.SHOWING_BOARD, 3);
    }

    @Test
    public void backspaceAbandonsTheRound() {
        reach(game.PLAYING);
        Powerslide.Player green = player(0);
        // ENTER is player one's drop key, so it gives green one force point to be cleared.
        driver.press(KeyEvent.VK_ENTER);
        driver.frames(2);
        assertEquals(1, green.forcePoints().size());
        Powerslide.GameBoard board = game.board;

        driver.press(KeyEvent.VK_BACK_SPACE);
        driver.waitFor(() -> game.state == game.BOARD_LAYOUT, 10);
        assertNotSame(board, game.board);
        assertEquals(0, game.balls.size());
        assertEquals(0, green.forcePoints().size());
        assertEquals(0f, (Float) SketchDriver.get(green, "x"), 0f);
    }

    @Test
    public void theVisibleSliceEndsAheadOfTheLeadingBallAndStaysOnTheBoard() {
        reach(game.BOARD_LAYOUT);
        // The slice is 0.4 long and ends 0.2 ahead of the leading ball, shifted to stay within 0
        // to 1. With no balls it is the whole board. With a lead of 0.5 it is 0.3 to 0.7. With a
        // lead of 0.9 it would reach 1.1, so it becomes 0.7 to 1. With a lead of 0.1 it would
        // start at -0.1, so it becomes 0 to 0.4.
        assertSlice(0f, 1f);
        assertSlice(0.3f, 0.7f, 0.5f, 0.45f);
        assertSlice(0.7f, 1f, 0.9f);
        assertSlice(0f, 0.4f, 0.1f);
    }

    /** The slice for player one's balls at the given positions. */
    private void assertSlice(float start, float end, float... positions) {
        // The real ball list is swapped out only for the private calcDrawingArea call and restored
        // before the frame is drawn.
        float[] slice = driver.onFrame(() -> {
            ArrayList kept = game.balls;
            game.balls = new ArrayList();
            for (float x : positions) {
                // Ball is an inner class, so it is created through the running game.
                Powerslide.Ball ball = game.new Ball(game.board, player(0));
                ball.place(x, 0.5f, 0);
                game.balls.add(ball);
            }
            SketchDriver.call(game, "calcDrawingArea");
            game.balls = kept;
            return game.drawing_area_coords();
        });
        assertEquals(start, slice[0], 1e-4f);
        assertEquals(end, slice[1], 1e-4f);
    }

    @Test
    public void blocksAreFoundByPositionAndTheLastOnePercentIsTheGoal() {
        Powerslide.GameBoard board = game.board;
        // The board has 1000 blocks. Positions outside 0 to 1 give index -1 and a null block.
        // Halfway down the board is 2500 units along x.
        assertEquals(0, board.blockIndexAt(0f));
        assertEquals(499, board.blockIndexAt(0.5f));
        assertEquals(999, board.blockIndexAt(1f));
        assertEquals(-1, board.blockIndexAt(-0.01f));
        assertEquals(-1, board.blockIndexAt(1.01f));
        assertNull(board.blockAt(1.01f));
        assertSame(board.blockAt(999), board.blockAt(1f));
        assertEquals(2500f, board.getCoords(0.5f, 0f)[0], 0.01f);

        assertFalse(board.blockAt(990).isGoal());
        // Blocks 991 to 999 form the goal, and finishStarts returns its first block.
        assertTrue(board.blockAt(991).isGoal());
        assertSame(board.blockAt(991), board.finishStarts());
    }

    @Test
    public void touchingBallsPushEachOtherApart() {
        reach(game.BOARD_LAYOUT);
        PVector[] impacts = driver.onFrame(() -> {
            Powerslide.Ball a = game.new Ball(game.board, player(0)), b = game.new Ball(game.board, player(1));
            a.place(0.5f, 0.5f, 0);
            // b sits 0.04 towards +y of a, close enough to touch.
            b.place(0.5f, 0.54f, 0);
            a.updateVelocity();
            b.updateVelocity();
            // Velocities are updated first, so a has a nonzero velocity. get() copies it, so a
            // later change to a's velocity shows as a difference.
            PVector v = a.velocity().get();
            a.checkCollisions();
            b.checkCollisions();
            ArrayList onA = SketchDriver.get(a, "impacts"), onB = SketchDriver.get(b, "impacts");
            // The array holds a's impact, b's impact, the direction from b to a, a's velocity
            // before the check and its velocity after.
            return new PVector[] {(PVector) onA.get(0), (PVector) onB.get(0), new PVector(0, a.coords()[1] - b.coords()[1], 0), v, a.velocity()};
        });
        // b lies towards +y of a: a is pushed towards -y, b towards +y, equally
        assertTrue(impacts[0].dot(impacts[2]) > 0);
        assertEquals(0f, PVector.add(impacts[0], impacts[1]).mag(), 1e-4f);
        // and a's own velocity is not turned around by finding the collision
        assertTrue(impacts[3].mag() > 0);
        assertEquals(0f, PVector.dist(impacts[3], impacts[4]), 1e-6f);
    }
}
