import com.sun.opengl.util.BufferUtil;

import ddf.minim.AudioPlayer;
import ddf.minim.Controller;
import ddf.minim.Minim;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

/**
 * Processing calls setup() once and draw() every frame on this PApplet, and routes key events to
 * keyPressed and keyReleased. The inner classes are non-static, so they read the applet's fields
 * and call its drawing methods directly.
 */
public class Powerslide extends PApplet {
    
    /**
     * endGame() replaces this with a freshly generated track. ForcePoint, Particle and Player read
     * this field each time, while Ball and Block keep the GameBoard they were built with.
     */
    public GameBoard board;
    public PFont font;

    /**
     * Raw list of Ball. It is filled by Enter in STARTING_GAME, pruned by checkBalls() when a ball
     * drops behind the visible slice, and replaced by endGame().
     */
    public ArrayList balls;
    
    /**
     * When true, Ball.draw() also draws each of the frame's collision impulses as a line from the
     * ball centre.
     */
    public boolean FORCE_DEBUG = false;
    /**
     * Values for state, compared with ==. draw() sends SHOWING_BOARD, and any value it does not
     * match, to showBoard().
     */
    public int SHOWING_BOARD = 1, PLAYING = 2, STARTING_GAME = 3, SHOWING_WINNER = 4, LOADING = 5, BOARD_LAYOUT = 6;
    public int state;
    
    /**
     * Values for way_of_win, set by checkBalls(). LEAVE_BEHIND means only one player still had
     * balls; FINISH_FIRST means a ball stood on a goal block.
     */
    public int LEAVE_BEHIND = 1, FINISH_FIRST = 2;
    public int way_of_win;
 
    // statics
    private static final int MAX_BALLS = 8; // use even number pls kthx
    
    /**
     * Both hold millis() stamps. drawGame shifts time into time_old every frame, and checkBalls
     * and endGame also stamp time_old as the start of the winner and layout screen timers.
     */
    private float time, time_old;
    
    /**
     * Sized Player.MAX_PLAYERS, which is 2. Index 0 is steered with the arrow keys and index 1
     * with WASD.
     */
    private Player[] players; 

    /**
     * Board fraction that the SHOWING_BOARD camera looks at. It starts at 1, the finish, and
     * showBoard() lowers it every frame.
     */
    private float show_board_x;
    /**
     * Start and end of the visible slice as board fractions (0..1), rebuilt by calcDrawingArea()
     * each game frame. It is null until drawGame() first runs.
     */
    private float[] drawing_coords;
    
    private boolean RUN_TESTS = false;
    
    // images
    private PImage logo, bg_starting_game, bg_loading, bg_next_slide;
    
    // vars that are responsible for showing who won above the boards
    private Player last_winner = null;
    /**
     * Points from the latest round, shown on the winner screen. Under LEAVE_BEHIND, a value above
     * MAX_BALLS / 4 (that is, 2) adds the word BRUTALLY to the reason text.
     */
    private int last_points = 0; 
    
    /**
     * Goes up by 0.1 per game frame to at least 1 and is used as the background tint alpha, so the
     * fade-in takes about 10 frames. It is reset to 0 whenever STARTING_GAME is entered.
     */
    private float game_bg_alpha = 0; // for background fade-in 
    
    // the amount of rounds already in this game
    private int rounds;
    
    // the minim object, used to play mp3s( and other formats )
    private Minim minim;
    // an array of minim audio players ( because i want the possibility of having several songs )
    private AudioPlayer[] audio_players;
    // the index of the current audio player
    private int currently_playing;
    // the current audio player
    private AudioPlayer player;
    // pause thingy
    private boolean paused;
    
    private static final float max_ingame_dist = 0.1f;
    /**
     * World length of the visible slice, in units. calcDrawingArea divides it by boardlen() to get
     * the target slice width, e.g. 2000 / 5000 = 0.4. Player positions are also scaled against it.
     */
    public static final float max_len_to_draw = 2000f;
    
    /**
     * Called once before the first draw(). It builds the board, loads the font, images and songs
     * from the sketch's data folder, starts the music, creates both players and enters LOADING.
     */
    public void setup() {
        
    	// The OPENGL renderer is needed for the 3D camera() calls, textured shapes and the GL
    	// handle that fadeToColor takes.
    	size(1280, 720, OPENGL);
    	
        board = new GameBoard(); 
        
        font = loadFont("Bauhaus93-48.vlw");
        
        balls = new ArrayList();
        
        // Motion and fades here advance per frame, not per second, so this rate sets their speed.
        // For example, showBoard's sweep from 1 down to below 0.02 in steps of 0.008 takes about
        // 123 frames, about 4 s.
        frameRate(30); // decrease frameRate...
        
        time = millis(); // divide by 1000 to convert to seconds
        
        logo                = loadImage("logo.png");
        logo                .resize(170, 53);
        bg_starting_game    = loadImage("background_starting_game.png");                                                     
        bg_loading          = loadImage("bg_loading.png");  
        bg_loading          .resize(1280, 720);
        
        bg_next_slide       = loadImage("bg_next_slide.png");
        
        background(0);
        
        initMusic();

        Player p1 = null, p2 = null;
        try {
            // Player's constructor declares a checked Exception for IDs below 0 or above
            // MAX_PLAYERS. IDs 1 and 2 pass that check.
            p1 = new Player(1, 0f, 0.5f);
            p2 = new Player(2, 0f, 0.5f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        players = new Player[Player.MAX_PLAYERS];
        players[0] = p1;
        players[1] = p2;
        
        // Starts the state machine. showLoading() switches to SHOWING_BOARD once millis() passes
        // 12000.
        state = LOADING;
        
        show_board_x = 1f;
        rounds = 0;
        
        // Seeds the fluid with a tiny impulse at corner (0, 0). This first addForce call also runs
        // colorMode(RGB, 1), so every later colour value in the sketch is on a 0..1 scale.
        board.addForce(0, 0, 0.0001f, 0.0001f);
    }
    
    /**
     * Loads four songs into audio_players and starts the one at index 2. keepMusicRunning and
     * nextSong then step through the songs in order, wrapping to 0.
     */
    private void initMusic() {
        currently_playing = 2;
        paused = false;
        
        audio_players = new AudioPlayer[4];
        
        // Minim takes the applet so it can resolve file paths from the sketch; stop() shuts it
        // down.
        minim = new Minim(this);
        
        String[] songs = new String[4];
        
        songs[0] = "When_Time_Stands_Still_by_composer_a.mp3";
        songs[1] = "fusion_of_sound_by_composer_a_and_composer_b.mp3";
        songs[2] = "Menace_by_composer_a.mp3";
        songs[3] = "Sound_of_Silence_by_composer_a.mp3";
        
        for(int i = 0; i < songs.length; i++) {
            audio_players[i] = minim.loadFile(songs[i], 1024); // 1024 is buffer size
        }
        
        player().play();
    }
    
    
    /**
     * Rewinds the current song so it plays from the beginning when its turn comes again. It then
     * advances currently_playing, wrapping from 3 back to 0, and plays the new song.
     */
    private void nextSong() {
        player().rewind();
        
        currently_playing += 1;
        
        if(currently_playing > audio_players.length - 1) {
            currently_playing = 0;
        }
        player().play();
    }
    
    /**
     * Runs every frame while not paused. A song that has ended reports isPlaying() false and is
     * replaced by the next one, so the playlist loops.
     */
    private void keepMusicRunning() {
        if(!player().isPlaying()) {
            nextSong();
        }
    }
    
    private AudioPlayer player() {
        return audio_players[currently_playing];
    }
    
    @Override
    public void stop() { // override of the processing stop method ( that gets called when stopping the program ) 
        // Minim is stopped before super.stop() so its audio resources are released along with the
        // sketch.
        minim.stop();
        
        super.stop();
    }
    
    /**
     * Releasing a key clears the slot for its direction. A key that is not an arrow reaches the
     * first player as a zero vector and changes nothing; WASD works the same way for the second
     * player.
     */
    public void keyReleased() {
        // Key releases during the loading splash are ignored.
        if(state == LOADING) {
            return;
        }
        // Releases only matter while playing. reset() clears every acceleration slot between
        // rounds anyway.
        if(state == PLAYING) {
            // left, up, right, down
            // handle arrowkeys
            PVector arrowDir = new PVector(0, 0, 0);
            if(keyCode == LEFT)
                arrowDir.add(new PVector(-1, 0, 0));
            if(keyCode == UP)
                arrowDir.add(new PVector(0, -1, 0));
            if(keyCode == RIGHT)
                arrowDir.add(new PVector(1, 0, 0));
            if(keyCode == DOWN)
                arrowDir.add(new PVector(0, 1, 0));
            
            // normalize() leaves a zero vector at zero, which removeAcceleration detects through
            // mag() == 0.
            arrowDir.normalize();
            
            players[0].removeAcceleration(arrowDir);
            
            // handle wsad
            PVector wasdDir = new PVector(0, 0, 0);
           
            if(keyCode == 65) // a 
                wasdDir.add(new PVector(-1, 0, 0));
            if(keyCode == 87) // w
                wasdDir.add(new PVector(0, -1, 0));
            if(keyCode == 68) // d
                wasdDir.add(new PVector(1, 0, 0));
            if(keyCode == 83) // s
                wasdDir.add(new PVector(0, 1, 0));
            
            wasdDir.normalize();
            
            players[1].removeAcceleration(wasdDir);
        }
    }
    
    /**
     * Mute ('m') works in every state, including LOADING. Every other key is handled only after
     * loading: first the music keys, then Backspace, then the branch for the current state.
     */
    public void keyPressed() {

        // 77 is for 'm'
        if(keyCode == 77 && player().hasControl(Controller.MUTE)) { // if it is possible to mute the volume ( stops from producing errors )
            if(player().isMuted()) {
                player().unmute();
            } else {
                player().mute();
            }
        }
        
        if(state == LOADING) {
            return;
        } 
        
        // 80 is for 'p'
        if(keyCode == 80) {
            // paused keeps draw() from calling keepMusicRunning. Otherwise the paused song would
            // report isPlaying() false and be skipped.
            paused = !paused; // invert the paused boolean
            
            if(player().isPlaying()) {
                player().pause();
            } else {
                player().play();
            }
        // 78 is for 'n'
        } else if(keyCode == 78) {
            // The current song is rewound and paused first so that it stops. nextSong() only
            // rewinds before starting the following song, so without the pause both songs would
            // sound together.
            player().rewind();
            player().pause();
            nextSong();
        }
        

        // in game quitting        
        if(keyCode == BACKSPACE) {
            // Backspace abandons the round in any state after loading. endGame() rebuilds the
            // board and goes to BOARD_LAYOUT without awarding points or counting a round.
            endGame();
        } 

        if(state == STARTING_GAME) {
            
            // enters game
            if(keyCode == ENTER) {
                
                // Owners alternate through i % 2, so each player gets four of the eight balls.
                // Each Ball places itself near the start of the board at a random position across
                // it.
                for(int i = 0; i < MAX_BALLS; i++) { 
                    addBall(players[i % 2]);
                }
                
                // Because the state checks form an else-if chain, the Enter that starts the game
                // does not also reach the PLAYING branch, where Enter adds a force point.
                state = PLAYING;
            }
                
        } else if(state == SHOWING_BOARD) { // if showing board...
            
            // enter game from showing board
            if(keyCode == ENTER) {
                // Enter skips the rest of the camera sweep. game_bg_alpha is reset to 0, just as
                // when showBoard() ends on its own, so the game background fades in.
                state = STARTING_GAME;
                game_bg_alpha = 0f;
            }
            
        } else if(state == BOARD_LAYOUT) {
            
            // skip ahead to show board if layout screen is shown
            if(keyCode == ENTER) {
                state = SHOWING_BOARD;
            }
            
        } else if(state == SHOWING_WINNER) {
            
            // skip ahead to show board if winner screen is shown
            if(keyCode == ENTER) {
                // Enter cuts the winner screen short. checkBalls already added the points, so
                // skipping only shortens the display.
                endGame();
            }
            
        } else if(state == PLAYING) {
            
            // playing input section
            
            // given directions 
            // left, up, right, down
            // handle arrowkeys
            PVector arrowDir = new PVector(0, 0, 0);
            if(keyCode == LEFT)
                arrowDir.add(new PVector(-1, 0, 0));
            if(keyCode == UP)
                arrowDir.add(new PVector(0, -1, 0));
            if(keyCode == RIGHT)
                arrowDir.add(new PVector(1, 0, 0));
            if(keyCode == DOWN)
                arrowDir.add(new PVector(0, 1, 0));
            
            arrowDir.normalize();
            
            // A key that is not an arrow gives a zero vector, which addAcceleration ignores. An
            // arrow fills its direction's slot and clears the opposite slot.
            players[0].addAcceleration(arrowDir);
            
            if(keyCode == ENTER) { // + force to first player
                players[0].addForcePoint();
            } else if (keyCode == SHIFT) { // change direction of force of player 1
                // Only force points added after the flip use the new sign. Existing points keep
                // the push_direction they were given when created.
                players[0].changeForceDirection();
            }
            
            // handle wsad
            PVector wasdDir = new PVector(0, 0, 0);
            if(keyCode == 65) // a 
                wasdDir.add(new PVector(-1, 0, 0));
            if(keyCode == 87) // w
                wasdDir.add(new PVector(0, -1, 0));
            if(keyCode == 68) // d
                wasdDir.add(new PVector(1, 0, 0));
            if(keyCode == 83) // s
                wasdDir.add(new PVector(0, 1, 0));
            
            wasdDir.normalize();
            
            players[1].addAcceleration(wasdDir);
            
            if(keyCode == 32) { // +space 
                players[1].addForcePoint();
            } else if (keyCode == CONTROL) { // change direction of force of player 2
                players[1].changeForceDirection();
            }

        }
    }
    
    private void addBall(Player player) {
        balls.add(new Ball(board, player)); // add ball to ball list
    }

    /*
     * @return ArrayList of forcePoints
     */
    public ArrayList forcePoints() {
        // Builds a new list on each call from every player's points. cleanOldForces can therefore
        // walk it while Player.removeForcePoint edits the per-player lists.
        ArrayList list = new ArrayList();
        
        for(int i = 0; i < players.length; i++) {
            ArrayList own = players[i].forcePoints();
            if(own != null) {
                for(int j = 0; j < own.size(); j++) {
                    list.add(own.get(j));
                }
            }
        }
        
        return list;
    }
    
    public float smallestBallRadius() {
        // Returns this 100000 sentinel when there are no balls.
        float smallest = 100000f;
        for(int i = 0; i < balls.size(); i++) {
            float rad = ((Ball)balls.get(i)).radius();
            if(rad < smallest) {
                smallest = rad;
            }
        }
        
        return smallest;
    }
    
    public float biggestBallRadius() {
        // Returns -1 when there are no balls. checkCollisions adds the result to its own radius to
        // size its search window.
        float biggest = -1;
        for(int i = 0; i < balls.size(); i++) {
            float rad = ((Ball)balls.get(i)).radius();
            if(rad > biggest) {
                biggest = rad;
            }
        }
        return biggest;
    }
    
    /*
     * @return time delta in seconds
     */
    public float timeDelta() {
        // time and time_old are both millis() stamps set in drawGame, so at 30 frames per second
        // this is about 0.033.
        return (time - time_old) / 1000;

    }
    
    /**
     * The order matters. updateVelocity resets each ball's per-frame lists, empties player_forces
     * and registers the ball on its block; drag() then adds player forces; checkCollisions reads
     * the block registrations and records impacts; move() applies impacts and forces. Running drag
     * before updateVelocity would lose its forces.
     */
    public void updateAndMoveBalls() {
        for(int i = 0; i < balls.size(); i++) {
            ((Ball)balls.get(i)).updateVelocity();
        }
        
        ArrayList list = forcePoints();
        
        for(int i = 0; i < list.size(); i++) {
            ((ForcePoint)list.get(i)).drag();
        }
        
        for(int i = 0; i < balls.size(); i++) {
            ((Ball)balls.get(i)).checkCollisions();
        }
        
        for(int i = 0; i < balls.size(); i++) {
            ((Ball)balls.get(i)).move();
        }
    }

    
    /**
     * The leading ball is the one with the largest board fraction x; on a tie the earlier list
     * entry wins. Returns null for an empty list.
     */
    public Ball firstBall() {
        if(balls.size() < 1) {
            return null;
        }
        
        Ball ball = null;
        for(int i = 0; i < balls.size(); i++) {
            Ball b = ((Ball)balls.get(i));

            if(ball == null) {
                ball = b;
            } else if(b.coords()[0] > ball.coords()[0]) {
                ball = b;
            }
        }
        
        return ball;
    }
    
    /**
     * Returns the rearmost ball (smallest x) owned by pl. Returns null when the list is empty or
     * pl owns no ball.
     */
    public Ball lastBallForPlayer(Player pl) {
        if(balls.size() < 1) {
            return null;
        }
        
        Ball ball = null;
        for(int i = 0; i < balls.size(); i++) {
            Ball b = ((Ball)balls.get(i));

            if(b.player() == pl) {
                if(ball == null) {
                    ball = b;
                } else if(b.coords()[0] < ball.coords()[0]) {
                    ball = b;
                }
            }
            
        }
        
        return ball;
    }
    
    /**
     * Called every frame. It clears to black and hands the frame to the method for the current
     * state; state changes happen inside those methods or in keyPressed.
     */
    public void draw() {

        if(!paused) {
            keepMusicRunning();
        }
        
        background(0);
        
        // STARTING_GAME shares drawGame with PLAYING, but players and force points are only moved
        // and drawn in PLAYING.
        if(state == PLAYING || state == STARTING_GAME) {
            
            drawGame();
            
        } else if(state == SHOWING_WINNER) {
            
            showWinner();
            
        } else if(state == LOADING) {
            
            showLoading();

        } else if(state == BOARD_LAYOUT) {
            
            showBoardLayout();
            
        } else { // showing board
            
            showBoard();

        }
        
    }
    
    /**
     * Sweeps the camera from the finish back to the start. show_board_x drops by 0.008 per frame
     * from 1, and once it is below 0.02 the state becomes STARTING_GAME, about 123 frames later.
     */
    private void showBoard() {
        int dir = -1; // 1 or -1

        float[] coords = board.getCoords(show_board_x, 0.5f);
        
        // endDir points towards the board end and is scaled to show_board_x of the board length.
        // Only its z is used, as a height reference for the camera and its target.
        PVector endDir = new PVector(board.endCoords()[0], board.endCoords()[1], board.endCoords()[2]);
        endDir.normalize();
        endDir.mult(show_board_x * board.boardlen());

        // pointing camera downwards from somewhere further up
        camera(  board.boardlen() / 2f + ( coords[0] - board.boardlen() / 2f ) / 1.2f, 1000, endDir.z + 800,
                coords[0] + (coords[0] - board.boardlen() / 2f), coords[1], endDir.z - 0.3f * (coords[0] - board.boardlen() / 2f), 
                0.0f, 0.0f, -1.0f);
                
        lights(); 

        // Drawing the whole board, 0 to 1, also steps the fluid and empties every block's ball
        // list.
        board.draw(0f, 1f);
        
        show_board_x += 0.008f * dir;
        
        if(show_board_x < 0.02f) {
            state = STARTING_GAME;
            game_bg_alpha = 0f;
        }
    }
    
    /**
     * Returns the player with the most points. On a tie the lower index stays, because only a
     * strictly greater score replaces it; drawHUD uses it only when isTie() is false.
     */
    private Player inlead() {
        Player player = null;
        
        for(int i = 0; i < players.length; i++) {
            if(player == null || players[i].points() > player.points()) {
                player = players[i];
            }
        }

        return player;
    }

    private boolean isTie() {
        if(players[0].points() == players[1].points()) {
            return true;
        }
        return false;
    }
    
    /**
     * Draws the score and, while playing, the track profile at the point setCamera translated to.
     * viewDir is the camera-to-target vector; the HUD is rotated by that vector's angle to +z so
     * it tilts towards the camera.
     */
    private void drawHUD(PVector viewDir) {
        viewDir.normalize();
        PVector toZ = viewDir.get();
        toZ.mult(-1);

        // angleBetween returns radians in 0..PI. The same angle is then applied around both z and
        // x.
        float angleZ = PVector.angleBetween(toZ, new PVector(0.0f, 0.0f, 1.0f));

        // turn the HUD towards the camera
        pushMatrix();
        rotateZ(-angleZ);
        rotateX(-angleZ);
        
        textFont(font, 64);

        // Reads as player 1's points, a dash, then player 2's points, drawn in the leader's colour
        // or white on a tie.
        String playerPoints = players[0].points() + " - " + players[1].points();
        if(isTie()) {
            fill(1); // simple white
        } else {
            inlead().setFill();
        }
        
        text(playerPoints, 300, -200);
        
        // the board overview is only shown while playing
        if(state == PLAYING) {
            // The profile is only drawn while playing, when drawCurve also marks where the leading
            // ball is.
            noFill();
            
            strokeWeight(0.5f);
            stroke(0.6f);
            
            translate(150f, -180f, 0f);
            
            board.drawCurve(400, 200);
        }
        
        popMatrix();
   
    }
    
    /**
     * Runs one frame of STARTING_GAME or PLAYING. In order: work out the visible slice, draw the
     * fading background, step the physics, check for a round winner, draw players, force points,
     * balls and board, then place the camera and HUD and drop force points outside the slice.
     */
    private void drawGame() {
        calcDrawingArea(); // calculates visual-drawing area
        
        // get new drawing area coords
        float[] area = drawing_area_coords(); // in this order since array was built this way
        
        // make a background in the beginning
        PVector guide = board.guideline();
        // side = guide × (0, -1, 0) = (guide.z, 0, -guide.x), a unit vector in the x-z plane at
        // right angles to the track slope. The background is moved 50 units along it, off the
        // track surface.
        PVector side = guide.cross(new PVector(0, -1, 0));
        side.normalize();
    
        if(game_bg_alpha < 1) {
            game_bg_alpha += 0.1f; // increase 
        }
    
        pushMatrix();
        
        noLights(); // must remove the lights or else they are relative to us
        tint(1, 1, 1, game_bg_alpha);
        
        float offset = 50f;
        translate(offset * side.x, offset * side.y, offset * side.z);
        float[] bgCoords = board.getCoords(area[0], 0.5f); // area where to draw fetched
        
        // The quad spans ±6000 in y and runs from 4000 before to 5000 past the slice start in x.
        // Its uv values are 0..1 because textureMode(NORMALIZED) is set right after texture().
        beginShape();
        texture(bg_starting_game);
        textureMode(NORMALIZED);
        vertex(bgCoords[0] - 4000, +6000, bgCoords[2], 0f, 0f);
        vertex(bgCoords[0] + 5000, +6000, bgCoords[2] + 6000 * guide.z, 0f, 1f);
        vertex(bgCoords[0] + 5000, -6000, bgCoords[2] + 6000 * guide.z, 1f, 1f);
        vertex(bgCoords[0] - 4000, -6000, bgCoords[2], 1f, 0f);
        endShape(CLOSE);
        popMatrix();
       
        // at this point we already have a background
        
        time_old = time;
        // The time stamps are set here rather than in draw(), so timeDelta() only measures between
        // game frames.
        time = millis();
        
        updateAndMoveBalls();
        
        // remove balls and give points to player if the ball went into a goal and also change state to SHOWING_WINNER
        checkBalls();
        
        // colorMode(RGB) without a maximum keeps the 0..1 range that addForce set.
        colorMode(RGB);
        
        // but press enter at the beginning
        if(state == STARTING_GAME) {

            pushMatrix();
            translate(-40f, 450f, 0f);
            fill(1f, 1f, 1f, 0.4f);
            rotateZ(radians(270));
            rotateX(radians(-45));
            textFont(font, 90);
            text("HIT ENTER", 0f, 0f, 0f);
            popMatrix();
            
        }
        
        spotLight(255, 255, 255, 10, 50, 140, -1, 0, -1, PI, 1);
        
        
        if(state == PLAYING) { // if ingame...
            
            // draw player  
            for(int i = 0; i < players.length; i++) {
                // Players move during drawing. Each move() also stirs the fluid at the player's
                // position.
                players[i].move();
                players[i].draw(area[0], area[1]);
            }
            
            // draw force-points
            ArrayList list = forcePoints();
            for(int i = 0; i < list.size(); i++) {
                ((ForcePoint)list.get(i)).draw();
            }
            
        }
        
        // noLights() followed by lights() drops the spot light, so balls and board get only the
        // default lights.
        noLights();
        lights();
        
        noStroke();
        for(int i = 0; i < balls.size(); i++) {
            ((Ball)balls.get(i)).draw();
        }

        
        // Drawing the visible blocks empties their ball lists, ready for updateVelocity to fill
        // them again next frame.
        board.draw(area[0], area[1]);
        
        setCamera(area[0], area[1]);
        
        // Runs last so it uses this frame's slice. Force points behind or ahead of the slice are
        // removed from their owner's list.
        cleanOldForces();
    }
    
    /**
     * Computes the visible slice as board fractions. The end lies 1000 units ahead of the leading
     * ball; the start is the rearmost ball of the leader's owner, unless that is the leader
     * itself. The slice is then pushed towards a width of max_len_to_draw and kept within 0..1.
     */
    private void calcDrawingArea() {
        Ball ball = firstBall();
        
        float areaStart = 0f,
                areaEnd = 1f;
        

        if(ball != null) {
            // Example: on a 5000-unit board with the leading ball at 0.5, areaEnd is 0.5 + 1000 /
            // 5000 = 0.7.
            areaEnd = ball.coords()[0] + 1000f / board.boardlen(); // smooth and buffer points...
        }
        
        if(ball != null) {
            Ball lastOwn = lastBallForPlayer(ball.player());
            if(lastOwn != null && lastOwn != ball ) {
                areaStart = lastOwn.coords()[0];
            }
        }
        
        if(balls.size() > 0) {
            float targetWidth = max_len_to_draw / board.boardlen();
            // currentWidth is taken before the clamps below, so it measures the unclamped slice.
            float currentWidth = areaEnd - areaStart;
            
            if(areaEnd > 1f) {
                areaEnd = 1f;
            } 
            
            if(areaStart < 0) {
                areaStart = 0;
            }
            // bring the currentWidth towards target width
            if(currentWidth < targetWidth) {
                // Only the start moves, so the end stays ahead of the leading ball. Example: a
                // slice of 0.3..0.5 is 0.2 wide, under the 0.4 target, so the start moves back by
                // 0.2 to 0.1; a width of 0.6 would move the start forward by 0.2 instead.
                areaStart = areaStart - abs(targetWidth - currentWidth);
            } else if(currentWidth > targetWidth) {
                areaStart = areaStart + abs(targetWidth - currentWidth);
            }
            
            if(areaStart < 0) {
                // A start below 0 is set to 0 and the overshoot is added to the end, keeping the
                // width. Example: -0.1..0.3 becomes 0..0.4.
                areaEnd += abs(areaStart);
                areaStart = 0;
            }

            if(areaEnd > 1f) {
                areaStart -= abs(areaEnd);
                areaEnd = 1f;
            }
                

        } 
        // if balls.size() == 0 ( so most likely only at the beginning ) then areaStart is 0, end = 1

        drawing_coords = new float[2];        
        drawing_coords[0] = areaStart;
        drawing_coords[1] = areaEnd;
    }
    
    /*
    *@return float[] the draw-coords begin at index 0 and end at the index 1
    */
    public float[] drawing_area_coords() {
        // Returns the live array, not a copy. calcDrawingArea replaces it rather than writing into
        // it, so a kept reference still holds the older slice.
        return drawing_coords;
    }
    
    /**
     * Shows the result until 6 s after checkBalls stamped time_old. The text comes from
     * last_winner, last_points and way_of_win; after 5 s a black quad fades in over one second,
     * and then endGame() starts the next round.
     */
    private void showWinner() { 
        // Clearing the matrix first keeps the game's 3D transforms from leaking into this flat
        // screen; the note below describes the half-black screen that appears otherwise.
        resetMatrix(); // effectively removing all the old 3D transformations! 
        // NOTE: if not done before switching from 3D(game) to 2D(winnerscreen) then this can result in half of the screen beeing black and the other half white/mixed
        pushMatrix();
        camera(     0, 0, 1000, // where am i
                    0, 0.1f, 0.1f,   // where do i look at
                    0.0f, 0.0f, 1.0f); // up vector
        
        String winnerText = "Player " + last_winner.ID() + " won the round!",
                reasonText = null;
        
        if(way_of_win == LEAVE_BEHIND) {
            reasonText = "By leaving the opponent ";
            // this string is used to show the user how brutally he won, based on how many points the player earned
            if(last_points > MAX_BALLS / 2 / 2) {
                // MAX_BALLS / 2 / 2 is 2, so a winner with three or more balls left earns this
                // word.
                reasonText += "BRUTALLY ";
            }
            
            reasonText += "behind";
            
        } else if(way_of_win == FINISH_FIRST) {
            reasonText = "By finishing first";
        }
        
        last_winner.setFill();

        textFont(font, 140);
        text("+" + last_points + " points", -900, 35, 0);
        
        textFont(font, 80);
        text(winnerText, -100, 0, 0);
        
        textFont(font, 54);
        fill(1, 1, 1, 1);
        text(reasonText, -100, 65, 0);
        
        if(millis() - time_old > 5000) {
            // Alpha rises from 0 at 5000 ms to 1 at 6000 ms, e.g. 0.5 at 5500 ms. z = 5 puts the
            // quad on the camera side of the text, which is drawn at z 0.
            fill(0, 0, 0, (millis() - time_old - 5000) / 1000);
            
            beginShape();
            
            vertex(-width, -height, 5);
            vertex(width, -height, 5);
            vertex(width, height, 5);
            vertex(-width, height, 5);
            
            endShape(CLOSE);
        }
        
        popMatrix();
        
        if(millis() - time_old > 6000) {
            endGame();
        }

    }
    
    /**
     * Shows the "Next slide" screen timed from the time_old stamp set by endGame. After 6 s it
     * hands over to the board sweep.
     */
    private void showBoardLayout() {
        float elapsed = millis() - time_old;
        
        // The alpha is a triangle that peaks at 1 at 3000 ms. It is 0.5 at 1500 ms and at 4500 ms,
        // and 0 at both 0 and 6000 ms.
        float alpha = 1 - (abs(elapsed - 3000) / 3000);
        
        pushMatrix();
        
        camera(     0, 0, 620, // where am i
                0, 0.1f, 0.1f,   // where do i look at
                0.0f, 0.0f, 1.0f); // up vector
        
        noStroke();
        noTint();
        fill(1f, 1f, 1f, alpha);
        
        noLights();
        pushMatrix();
        // Shifting by half the window puts the width × height quad's centre on the origin the
        // camera looks at.
        translate(-width / 2f, -height / 2f);
        // The background tint uses twice the alpha, so it is fully opaque from 1500 ms to 4500 ms.
        tint(1f, 1f, 1f, alpha * 2);
        beginShape();

        texture(bg_next_slide);
        textureMode(NORMALIZED);

        vertex( 0f,     0f,     -1f, 0f, 0f);
        vertex( width,  0f,     -1f, 1f, 0f);
        vertex( width,  height, -1f, 1f, 1f);
        vertex( 0f,     height, -1f, 0f, 1f);

        endShape(CLOSE);
        popMatrix();
        
        lights();
        stroke(1f, 1f, 1f, alpha);
        fill(0.4f, 0.6f, 0.3f, alpha * 1.2f);
        textFont(font, 80);
        text("Next slide", 150, -180, 5);     
        
        textFont(font, 32);
        fill(1f, 1f, 1f, alpha * 1.2f);
        // checkBalls has already counted the finished round, so after the first win this reads
        // round 2. A round abandoned with Backspace is not counted, so the same number shows
        // again.
        text("Get ready for round " + (rounds + 1) + "!", 155, -150, 5);
        
        fill(1f, 1f, 1f, alpha);
        
        translate(-500, -300);
        board.drawCurve(800, 600);
        
        
        // without this if it would be STARTING_GAME and that would lead to quite an akward transition from loading ( fading ) to gamescreen
        if(elapsed > 6000) {
            // 6000 ms is the moment the triangular alpha returns to 0.
            state = SHOWING_BOARD;
        }
        
        popMatrix();
    }
    
    /**
     * The splash is timed from sketch start through millis() rather than from a stored stamp. It
     * stays at full alpha until 9 s, fades linearly to 0 at 12 s, and then switches to
     * SHOWING_BOARD.
     */
    private void showLoading() {
        float alpha = 1f;
        if(millis() > 9000) {
            
            // Example: at 11 s alpha is (3000 - 2000) / 3000, about 0.33.
            alpha = (3000 - ( millis() - 9000 )) / 3000f;
            
            
        }

        pushMatrix();
        
        camera(     0, 0, 620, // where am i
                    0, 0.1f, 0.1f,   // where do i look at
                    0.0f, 0.0f, 1.0f); // up vector
   
        pushMatrix();
        // As on the layout screen, the half-window shift centres the full-window quad on the
        // origin.
        translate(-width / 2f, -height / 2f);
        tint(1, 1, 1, alpha * 1.2f);
        beginShape();

        texture(bg_loading);
        textureMode(NORMALIZED);

        vertex( 0f,     0f,     -1f, 0f, 0f);
        vertex( width,  0f,     -1f, 1f, 0f);
        vertex( width,  height, -1f, 1f, 1f);
        vertex( 0f,     height, -1f, 0f, 1f);

        endShape(CLOSE);

        popMatrix();

        textFont(font, 68);
        stroke(0, 0, 0, 1);
        fill(0.4f, 0.6f, 0.3f, alpha * 1.2f);
        text("Powerslide", -500, 42);
        
        // The fifth power fades the logo faster; at 10.5 s alpha is 0.5 and the logo is at 0.03.
        tint(1, 1, 1, alpha * alpha * alpha * alpha * alpha);
        image(logo, -457, -48);
        
        popMatrix();
        
        if(millis() > 12000) {
            state = SHOWING_BOARD;
        }
        
    }
    
    /**
     * Places the camera and draws the HUD. In STARTING_GAME it aims at 7% of the way to the board
     * end from 1000 units off in x and z. While playing it aims at a point 40% into the visible
     * slice. The HUD is drawn halfway along the line of sight.
     */
    private void setCamera(float areaStart, float areaEnd) {

        // calculate coordinates first
        PVector at;
        float camX, camY, camZ;
        float targetX, targetY, targetZ, targetFraction;
        
        if(state == STARTING_GAME) {
            float[] endCoords = board.endCoords();
            
            targetFraction = 0.07f;
            // move camera up and look downwards to get the birdseyeview
            camX = 1000 + targetFraction * endCoords[0]; 
            camY = 500;  
            camZ = 1000 + targetFraction * endCoords[2]; 
            
            targetX = targetFraction * endCoords[0];
            targetY = targetFraction * endCoords[1];
            targetZ = targetFraction * endCoords[2];  
            
        } else {
            float[] coords;
            
            // width / 2.5 places the target 40% into the slice. Example: a slice of 0.1..0.5 gives
            // 0.1 + 0.16 = 0.26.
            targetFraction = areaStart + ( areaEnd - areaStart ) / 2.5f;

            // Example: target fraction 0.26 on a 5000-unit board gives targetX = 1300 - 300 =
            // 1000.
            targetX = targetFraction * board.boardlen() - 300;
            targetY = 100;
            
            // Only the track's z at the target is used; the target y is fixed at 100 and the
            // camera y at 800.
            coords = board.getCoords(targetFraction, 0f);
            
            targetZ = coords[2];
            
            camX = targetX + 400;  // calculate the next camera-coords + a bit up right
            camY = 800;
            camZ = targetZ + 1100; 
        }
        
        camera(     camX, camY, camZ, // where am i
                    targetX, targetY, targetZ,   // where do i look at
                    0.0f, 0.0f, -1.0f); // up vector
  
        pushMatrix();
        // Translating to the camera and then by half of the camera-to-target vector puts the HUD
        // origin at the midpoint of the line of sight.
        translate(camX, camY, camZ);
        
        at = new PVector(targetX - camX, targetY - camY, targetZ - camZ);
        at.mult(0.5f);
        translate(at.x, at.y, at.z);
        
        // drawHUD normalizes at in place; it is not read again here.
        drawHUD(at);
        
        popMatrix();
        
    }
    
    private void cleanOldForces() {
        // delete old forces, if occur
        ArrayList list = forcePoints();
        float[] area = drawing_area_coords();
        for(int i = 0; i < list.size(); i++) {
            ForcePoint point = (ForcePoint) list.get(i);
            
            // Removal edits the owner's list while this loop walks the separate copy from
            // forcePoints(), so no index shifts under the loop.
            if(point.x() < area[0] || point.x() > area[1]) {
                point.player().removeForcePoint(point);
            }
        }
    }
    
    /**
     * Resets for the next round without touching scores or rounds. It clears the balls, generates
     * a new random board with its own fluid, recentres the players, rewinds the board sweep and
     * stamps time_old for the layout screen's 6 s timer.
     */
    private void endGame() {
        balls = new ArrayList();
        
        // new board
        board = new GameBoard();
        
        // reset players back to start
        for(int i = 0; i < players.length; i++) {
            players[i].reset(0f, 0.5f);
        }
        
        show_board_x = 1f; // gee, we need to look at the board from the start again!!!
        time_old = millis(); // to keep track of time to change to next game display
        state = BOARD_LAYOUT;
    }
    
    /**
     * Decides whether the round is over. Balls behind the slice start are dropped first. If
     * exactly one player still has balls, that player wins one point per remaining ball
     * (LEAVE_BEHIND); otherwise a ball on a goal block wins MAX_BALLS / 2 = 4 points for its owner
     * (FINISH_FIRST).
     */
    private void checkBalls() {
       

        // With no balls, as before Enter is pressed, there is nothing to decide.
        if(firstBall() == null) {
            return; 
            
        } else {
            // remove balls that are behind the scene if their x-coord is off the active drawing area(/viewscreen)
            for(int i = 0; i < balls.size(); i++) {
                Ball ball = ((Ball)balls.get(i));
                if(ball.coords()[0] < drawing_area_coords()[0]) {
                    // remove(Object) matches by equals; Ball does not override it, so the same
                    // instance is removed.
                    balls.remove(ball);
                    i--; // the next ball has moved into this index
                }
            }
        }
        
        Player player = null;
        int points = 0;
        int how = 0;

        // If both players have balls, or neither does, player stays null and the goal check below
        // runs.
        if(players[0].numOfBalls() > 0 && players[1].numOfBalls() < 1) {
            player = players[0];
        } else if (players[1].numOfBalls() > 0 && players[0].numOfBalls() < 1) {
            player = players[1];
        }
        
        if(player == null) {
            // check if a ball went in the goal
            for(int i = 0; i < balls.size(); i++) {
                Ball ball = (Ball)balls.get(i);
                
                // If several balls stand on goal blocks, the last one in the list decides the
                // winner.
                if(ball.inGoal()) { // aka block.isGoal
                    player = ball.player();
                    points = MAX_BALLS / 2;
                    how = FINISH_FIRST;
                }
            }
        } else {
            points = player.numOfBalls();
            how = LEAVE_BEHIND;
        }
        
        if(player != null) { 
            last_winner = player;
            last_points = points;
            way_of_win = how;

            player.addPoints(points);
            
            // This stamp starts the 5 s and 6 s timers in showWinner.
            time_old = millis();
            
            state = SHOWING_WINNER; // switch state
            
            rounds += 1;
        } 
    }
    
    
    // ball helper class
    class Ball {
        /**
         * x and y are board fractions, along and across the track; z is a raw offset. Positions in
         * the world come from board.getCoords(x, y), which does not use z.
         */
        private float x, y, z;
        
        /**
         * Every ball has mass 0.8. It scales gravity and the slope normal in updateVelocity and
         * divides forces in updateVelocityVector and move.
         */
        private float mass = 0.8f;
        private float radius;
        
        /**
         * Per-frame accumulators. collided_with and impacts stay null until the first
         * updateVelocity, so updateAndMoveBalls must run that before checkCollisions, move or a
         * debug draw.
         */
        private PVector forceSum;
        private PVector a, v;
        private GameBoard board;
        private ArrayList collided_with;
        private ArrayList impacts;
        private ArrayList player_forces;
        private Player player;
        private int points;
        
        /**
         * Places the ball within the first 1% of the board's length at a random position across
         * it. place() then clamps it so the sphere stays inside the board and block edges.
         */
        public Ball(GameBoard board, Player player) {
            this.board = board;
            forceSum = new PVector(0, 0, 0);
            
            player_forces = new ArrayList();

            a = new PVector(0, 0, 0);
            v = new PVector(0, 0, 0);
            
            radius = 15f;
            
            // x in 0..0.01 is 0 to 50 units on a 5000-unit board; y may be anywhere across and is
            // pulled in by the radius margin.
            place(random(0,1) * 0.01f, random(0,1), 0);
            
            this.player = player;
            
            points = 0;
        }
        
        public Player player() {
            return player;
        }
        
        /**
         * Clamps x into 0..1 first, because blockAt(float) returns null outside that range. It
         * then keeps a margin of one radius on both axes.
         */
        public void place(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
            
            if(this.x < 0) {
                this.x = 0;
            } else if(this.x > 1) {
                this.x = 1;
            }
            
            Block block = board.blockAt(this.x);
            
            // The margin along the board is radius / boardlen, e.g. 15 / 5000 = 0.003.
            if(this.x + radius / board.boardlen() > 1.0f) {
                this.x = 1.0f - radius / board.boardlen();
            }else if(this.x - radius / board.boardlen() < 0) {
                this.x = radius / board.boardlen();
            }
            
            // The margin across is radius / block width, e.g. 15 / 500 = 0.03, so y stays within
            // 0.03..0.97.
            if(this.y + (radius) / block.getWidth() > 1.0f  ) {
                this.y = 1.0f - (radius) / block.getWidth();
            }else if(this.y - (radius) / block.getWidth() < 0) {
                this.y = (radius) / block.getWidth();
            }
            
        }
        
        public float radius() {
            return radius;
        }
        
        public PVector velocity() {
            return v;
        }
        
        public void addCollision(PVector force, Ball ball) {
            collided_with.add(ball);
            impacts.add(force);
        }
        
        public void addForce(PVector force) {
            player_forces.add(force);
        }
        
        /**
         * Turns the accumulated force into a velocity change of forceSum / mass × 0.1; the gravity
         * part, (0, 0, -7.848), adds (0, 0, -0.981). It then clears forceSum and player_forces, so
         * player forces must be added after updateVelocity and before move.
         */
        private void updateVelocityVector() {
            PVector forceSumClone = forceSum.get();
            
            forceSumClone.div(mass());
            
            forceSumClone.mult(0.1f);
            
            v.add(forceSumClone);
            
            forceSum = new PVector(0, 0, 0); // reset sum
            player_forces = new ArrayList(); // reset sum
        }
        
        /*
         * recalculate v vector of the ball
         */
        public void updateVelocity() {
            // Resets the per-frame collision lists and registers the ball on the block under it.
            // Every ball's checkCollisions reads that registration in the same frame.
            collided_with = new ArrayList();
            impacts = new ArrayList();
            forceSum = new PVector(0, 0, 0);
            
            Block block = board.blockAt(x);
            block.addBall(this);
            
            // Block.normal() returns a new unit vector at right angles to the block's slope,
            // scaled by the same 9.81 × mass as gravity. On a flat block the two cancel; on the
            // descending guideline slope their sum points forward in +x.
            PVector normal = block.normal();
            
            PVector gravAcc = new PVector(0, 0, -1);
            gravAcc.mult(9.81f * mass);
            normal.mult(9.81f * mass); // F
            
            // total acceleration = gravitation + differential-force (normal?)
            forceSum.add(gravAcc);
            forceSum.add(normal);
         
            updateVelocityVector();
            
            a = new PVector(0, 0, 0);
        }
        
        /**
         * Finds neighbours through the block registry, scanning every block from x - offset to x +
         * offset. The offset is this radius plus the largest radius: 30 units, or 0.006 of a
         * 5000-unit board. Each close pair gets opposite impulses added to both balls' impact
         * lists.
         */
        public void checkCollisions() {
            float offset = radius() + biggestBallRadius();
            
            float startX = x - offset / board.boardlen(), // since our coords are between 0 and 1
                endX = x + offset / board.boardlen();
            
            if(startX < 0) {
                startX = 0;
            }
            
            if(endX > 1) {
                endX = 1;
            }
            
            // The clamp above keeps both indices valid, since blockIndexAt returns -1 outside
            // 0..1.
            int blockIndexStart = board.blockIndexAt(startX);
            int blockIndexEnd = board.blockIndexAt(endX);
            for(int b = blockIndexStart; b <= blockIndexEnd; b++) {
                Block bl = board.blockAt(b);
            
                ArrayList ballsOnBlock = bl.getBalls();
                
                if(ballsOnBlock.size() > 1) {
                    for(int i = 0; i < ballsOnBlock.size(); i++) { // check all balls om this block for collision
                        Ball ball = (Ball)ballsOnBlock.get(i);

                        if(ball == this) {
                            continue;
                        } else if(collided_with.contains(ball)) { // this collision must be reciprocal, so skip it if the other ball already handled it
                            continue;
                        }
    
                        float[] ballCoords = ball.coords();
                        float[] ballCoordsXYZ = board.getCoords(ballCoords[0], ballCoords[1]);
                        float[] thisBallCoords = board.getCoords(x, y);
                        
                        PVector pos = new PVector(thisBallCoords[0], thisBallCoords[1], thisBallCoords[2]);
                        PVector ballPos = new PVector(ballCoordsXYZ[0], ballCoordsXYZ[1], ballCoordsXYZ[2]);
                        
                        PVector ballDirVec = pos.get();
                        ballDirVec.sub(ballPos); // direction vector from the other ball towards this one
            
                        // Fires when the gap between the surfaces is under a quarter radius:
                        // distance - 30 < 3.75, so centres closer than 33.75 units.
                        if(abs(ballDirVec.mag()) - (radius + ball.radius()) < radius / 4f) {
                            
                            float impulse;
                            PVector j;
                            
                            PVector thisBallV = velocity().get(); // a copy, so the negation below keeps this ball's velocity
                            thisBallV.dot(ballDirVec.get());
                            thisBallV.mult(-1);
                            
                            PVector ballV = ball.velocity();
                            ballV.dot(ballDirVec.get());
                           
                            PVector relativeV = thisBallV.get();
                            relativeV.sub(ballV);
                            
                            // With both masses 0.8 the denominator is 1.25 + 1.25 = 2.5, so a
                            // relative speed of 5 gives an impulse of -1.5 × 5 / 2.5 = -3.
                            impulse = -1.5f * relativeV.mag() / ((1f / mass()) + (1f / ball.mass()));
                            
                            // ballDirVec points from the other ball to this one and is not
                            // normalized, so its length, about 30 to 34 units at contact, also
                            // scales j. With the negative impulse and the final × -1, j points
                            // away from the other ball.
                            j = ballDirVec.get(); // lets have our direction
                            j.mult(impulse); // strength
                            
                            j.dot(ballDirVec);
                            j.mult(0.4f); // magic? 

                            j.mult(-1);
                            addCollision(j, ball);
                            
                            // The other ball gets the opposite vector and records this ball in its
                            // collided_with, so its own checkCollisions skips the pair.
                            PVector otherBallJ = j.get();
                            otherBallJ.mult(-1);
                            ball.addCollision(otherBallJ, this);

                        }
                        
                    }
                }
            
            }
        }
        
        public float mass() {
            return mass;
        }
        
        /*
         * moves the ball according to its movevector and remaining(now) force/acceleration
         */
        public void move() {
            // Side walls: if the sphere crosses a long edge of its block, a bounce impulse
            // opposing v.y is queued and y is clamped to the radius margin.
            Block block = board.blockAt(x);
          
            if(y + radius / block.getWidth() > 1.0f ) {

                if(v.y > 0f) {
                    // Example: with v.y = 2 the impulse (0, -2, 0) is divided by mass and by 2,
                    // then scaled by 0.1 in updateVelocityVector, taking 0.125 off v.y.
                    PVector j = new PVector(0f, v.y * -1f, 0f);
                    impacts.add(j);
                }
                
                y = 1.0f - radius / block.getWidth();
            }else if(y - radius / block.getWidth() < 0) {

                if(v.y < 0f) {
                    PVector j = new PVector(0f, v.y * -1f, 0f);
                    impacts.add(j);
                }
                
                y = radius / block.getWidth();
            }
            
            // Each impact is divided in place, so the stored vectors are changed before being
            // summed.
            for(int i = 0; i < impacts.size(); i++) {
                PVector force = ((PVector)impacts.get(i));
                force.div(mass());
                force.div(2f);
                forceSum.add(force);
            }
            
            for(int i = 0 ; i < player_forces.size(); i++) {
                PVector force = ((PVector)player_forces.get(i));
                forceSum.add(force);
            }
            
            // Impacts and player forces are applied together here, and updateVelocityVector then
            // empties forceSum and player_forces.
            updateVelocityVector(); // update speed
            
            if(x + radius / board.boardlen() >= 1.0f) {
                // Adding (-v.x, 0, -v.z) sets v.x and v.z to zero while the ball heads outwards at
                // an end of the board, leaving only v.y.
                if(v.x > 0f) {
                    PVector newV = new PVector(v.x * -1f, 0f, v.z * -1f);
                    v.add(newV); // adding is different than multiplying, something can now actually turn back...
                }
            }else if(x - radius / board.boardlen() < 0) {
                if(v.x < 0f) {
                    PVector newV = new PVector(v.x * -1f, 0f, v.z * -1f);
                    v.add(newV);
                }
            }
            
            // remove some speed from the ball cuz of the friction
            v.mult(0.96f);
            // Each frame keeps 96% of the velocity, and a frame with impacts multiplies by a
            // further 0.7 / count. Example: two impacts leave 0.96 × 0.35 = 0.336 of the speed.
            if(impacts.size() > 0) {
                v.mult(0.7f * (1f / impacts.size())); // lose some more speed on impacts
            }
            
            // Velocity is in world units, so it is divided by board length and block width to move
            // in fractions. Example: v.x = 10 on a 5000-unit board moves x by 0.002.
            x = x + ( v.x / board.boardlen() );
            y = y + ( v.y / block.getWidth() );
            z = z + v.z;
            
            // finally check the borders
            place(x, y, z);
            
        }
        
        /**
         * Returns a new array of x, y and z. Callers compare element 0 to order balls along the
         * track.
         */
        public float[] coords() {
            return new float[]{x, y, z};
        }
        
        /**
         * Draws the sphere 18 units above its track point in the owner's colour. With FORCE_DEBUG
         * it also draws each of the frame's impacts as a red line.
         */
        public void draw() {
            colorMode(RGB);
            player().setFill();
            strokeWeight(1.5f);
            stroke(0, 0, 0, 0.1f);
            
            float[] coords = board.getCoords(x, y);
            
            pushMatrix();
            
            translate(coords[0], coords[1], coords[2] + 18f);
            sphere(radius);
            
            popMatrix();
            
            stroke(1, 0, 0, 1);
            
            if(FORCE_DEBUG) {
                for(int i = 0; i < impacts.size(); i++) {
                    PVector add = ((PVector)impacts.get(i));
                    add.div(mass());
                    beginShape();
    
                        vertex(coords[0], coords[1], coords[2]);
                        vertex(coords[0] + add.x * 2, coords[1] + add.y * 2, coords[2] + add.z * 2);
    
                    endShape();  
                }
            }
            
            stroke(0);
        }
        
        /**
         * True when the block under x is a goal block; initBlocks makes those from the last 1% of
         * the board.
         */
        public boolean inGoal() {
            return board.blockAt(x).isGoal();
        }
        
    }
    
    /**
     * A point a player places on the board. Each frame it attracts or repels every ball within 400
     * world units and stirs the fluid at those balls. x and y are board fractions; push_direction
     * is the owner's force_direction (1 or -1) at creation.
     */
    class ForcePoint {
        private float x, y;
        private int push_direction;
        private Player player;
        
        private float max_affect_range = 400f;
        
        public ForcePoint(float x, float y, int push_direction, Player player) {
            this.x = x;
            this.y = y;
            this.push_direction = push_direction;
            this.player = player;
        }
        
        public float x() {
            return x;
        }
        
        /**
         * updateAndMoveBalls calls this after the balls' velocity updates, so the forces it adds
         * through addForce reach this frame's move().
         */
        public void drag() {
            float[] forcePointCoords = board.getCoords(x, y);
            
            PVector forcePointPos = new PVector(forcePointCoords[0], forcePointCoords[1], forcePointCoords[2]);
            
            // adds a direction-vector from the positionvector of every ball in ball list to our position vector.
            for(int i = 0; i < balls.size(); i++) {
                Ball otherBall = (Ball)balls.get(i);
                
                float[] otherBallCoords = otherBall.coords();
                float[] otherBallCoordsXYZ = board.getCoords(otherBallCoords[0], otherBallCoords[1]);
                PVector otherBallPos = new PVector(otherBallCoordsXYZ[0], otherBallCoordsXYZ[1], otherBallCoordsXYZ[2]);

                PVector ballDirVec = forcePointPos.get();
                // ballDirVec points from the ball towards the force point.
                ballDirVec.sub(otherBallPos);

                if(abs(ballDirVec.mag()) < max_affect_range ) {
                    PVector dir = ballDirVec.get();
                    dir.normalize();
                    dir.mult(push_direction);
                    // dir is the unit vector towards the point times push_direction, scaled by
                    // |distance - 2000| / 2000. Inside the 400-unit range that factor runs from 1
                    // at distance 0 down to 0.8 at 400.
                    dir.mult(abs(abs(ballDirVec.mag()) - 2000f) / 2000f); // such magic             
                    addFluid(otherBall, dir);
        
                    // Multiplying by its own length squares the magnitude, and -14 flips and
                    // scales it. Example: at distance 200 the factor is 0.9, giving 0.81 × 14 =
                    // 11.34, pointing away from the point when push_direction is 1 and towards it
                    // when -1.
                    dir.mult(abs(dir.mag()));
                    dir.mult(-14f);
                    otherBall.addForce(dir);
                }
            }
            
        }
        
        /**
         * Stirs the fluid at the ball's position. x is taken relative to the slice start and
         * divided by max_len_to_draw, so a ball 1000 units past the slice start lands at 0.5. The
         * fluid velocity is the pull vector × 0.003.
         */
        private void addFluid(Ball otherBall, PVector dir) {
            float[] ballDragCoords = otherBall.coords();
            float[] ballDragCoordsXYZ = board.getCoords(ballDragCoords[0], ballDragCoords[1]);
            
            float[] drawingAreaCoords = drawing_area_coords();
            float[] drawingAreaCoordsXYZ = board.getCoords(drawingAreaCoords[0], drawingAreaCoords[1]);
            
            float adjustedX = (ballDragCoordsXYZ[0] - drawingAreaCoordsXYZ[0]) / max_len_to_draw;
            board.addForce(adjustedX, ballDragCoords[1], dir.x * 0.003f, dir.y * 0.003f); // drag some fluid with it!
        }
        
        public Player player() {
            return player;
        }

        /**
         * Draws a flat 12 × 12 unit square, ±size in x and y, 0.1 above the track in the owner's
         * colour.
         */
        public void draw() {
            float size = 6f; // 4 looks quite nice too
            
            pushMatrix();
            
            fill(0f, 255f, 0f);
            beginShape();
            player.setFill();
            
            float startX = x - size / board.boardlen(),
                  endX = x + size / board.boardlen();
            
            // Both ends are clamped into 0..1 because getCoords needs a block, and blockAt returns
            // null outside that range.
            if(startX < 0) {
                startX = 0;
            }
            
            float[] startXYZ = board.getCoords(startX, y);
            vertex(startXYZ[0], startXYZ[1] + size, startXYZ[2] + 0.1f);
            vertex(startXYZ[0], startXYZ[1] - size, startXYZ[2] + 0.1f);
            
            if(endX > 1) {
                endX = 1;
            }
            
            float[] endXYZ = board.getCoords(endX, y);
            vertex(endXYZ[0], endXYZ[1] - size, endXYZ[2] + 0.1f);
            vertex(endXYZ[0], endXYZ[1] + size, endXYZ[2] + 0.1f);
            
            endShape();
            
            popMatrix();
        }
    }

    /**
     * Holds the track as an array of short sloped Blocks laid end to end, plus the fluid solver
     * and particle system whose colours texture them. getCoords maps a position given as fractions
     * (x, y) in 0..1 to world coordinates by finding the block for x and following its slope.
     */
    class GameBoard {
        private float length;
        /**
         * 5000 / 5 gives 1000 blocks.
         */
        private int blocks_num; // each part of the board ( block ) has its own x,y,z coords
        private static final int BLOCK_RESOLUTION = 5;
        private PVector guideline;
        
        private Block[] blocks;
        
        // static fluid stuff
        private final float FLUID_WIDTH = 160;
        /**
         * Particle.update multiplies its pixel position by these to get the solver's normalized
         * position: x 1000 gives 0.5, y 250 gives 0.5.
         */
        float invWidth, invHeight; // scale factor for simulation to window
        /**
         * aspectRatio is 2000 × 0.002 = 4 and aspectRatio2 is 16; addForce uses the latter to
         * weight dy in its motion test.
         */
        private float aspectRatio, aspectRatio2;

        // fluid solver
        private MSAFluidSolver2D fluidSolver;
        
        // particle system
        private ParticleSystem particleSystem;
        
        private PImage imgFluid;                   // buffer for fluid
        
        private boolean drawFluid = true;
        
        public GameBoard() { 
            length = 5000f;
            blocks_num = (int)length / BLOCK_RESOLUTION;
            
            // After normalizing, the guideline is about (0.53, 0, -0.85), a slope that falls as x
            // grows.
            guideline = new PVector(1, 0, -1.6f); // used as the initial lengthpart-vector during calculating the blocks
            guideline.normalize();
         
            initBlocks();
            
            initFluid();
        }
        
        public PVector guideline() {
            return guideline;
        }
        
        public MSAFluidSolver2D fluidSolver() {
            return fluidSolver;
        }
        
        public float boardlen() {
            return length;
        }
        
        public float[] endCoords() {
            return getCoords(1f, 0.5f);
        }
        
        /*
         * will be used using ints instead of floats
         */
        public Block blockAt(int i) {
            // Returns null for an index outside the array. checkCollisions passes indices from
            // blockIndexAt, which are in range after its clamp.
            if(i >= 0 && i < blocks.length) {
                return blocks[i];
            }
            return null;
        }
        
        /*
         * @param  float p a percentage that specifies where the block lies on
         * @return the block-index at position p
         */
        public int blockIndexAt(float p) {
            if(blocks.length <= 0 || p < 0.0f || p > 1.0f) {
                return -1;
            }
            
            // Truncates onto 0..blocks.length-1. With 1000 blocks, 0.5 gives 499 and 1.0 gives
            // 999.
            return (int)(p * (blocks.length - 1));
        }
        
        /*
         * @param  float p a percentage that specifies where the block lies on
         * @return Block at position p
         */
        public Block blockAt(float p) {
            // Uses the same formula as blockIndexAt, so a fraction outside 0..1 returns null, and
            // getCoords then has no block to read.
            if(blockIndexAt(p) < 0) {
                return null;
            }
            return blocks[(int)(p * (blocks.length - 1 ))];
        }
        
        /*
         * get coords based on z value
         * @param  float xPromille a percentage indicating where on the whole board this coord should lie
         * @param  float yPromille                                     --------------""--------------------
         * @return float[] 3 dimensional coordinates as array
         * NOTE: For any fluid etc a mapping needs to be done from the coords here to the actual to-be-drawn pixels
         * NOTE: better to call this once to get the wanted coords, and operate with them, calling it repetitively over and over will result in longer calculation time 
         */
        public float[] getCoords(float xPromille, float yPromille) {
            // x is simply fraction × length; y is the block's start y plus the fraction of its
            // width; z follows the block's slope from its start. Example: 0.5 on 5000 is 2500,
            // inside block 499 which starts at 2495, so z = start z + direction.z × 5.
            float soughtX = xPromille * length;
            // we know the sought x, now we need to get the corresponding block, with it we can get the coords   
            Block block = blockAt(xPromille);
            float[] startCoords = block.startCoords();
            
            float x = soughtX - startCoords[0];
            float z = startCoords[2] + block.z(x);
            
            return new float[]{ soughtX, startCoords[1] + yPromille * block.getWidth(), z };
        }
        
        /**
         * Creates a 160 × 40 solver with RGB dye and an ARGB image of the same size. Block.draw
         * textures every block with that image.
         */
        private void initFluid() {
        	
        	hint(ENABLE_OPENGL_4X_SMOOTH);  

            // create fluid and set options
            invWidth = 0.0005f;
            invHeight = 0.002f;
            aspectRatio = 2000 * invHeight;
            aspectRatio2 = aspectRatio * aspectRatio;
            fluidSolver = new MSAFluidSolver2D((int)FLUID_WIDTH, 40);
            fluidSolver.enableRGB(true).setFadeSpeed(0.08f).setDeltaT(0.5f).setVisc(0.0001f);
            
            // create image buffer for fluid
            imgFluid = createImage(fluidSolver.getWidth(), fluidSolver.getHeight(), ARGB);
            
            // create particle system
            particleSystem = new ParticleSystem();

        }
        
        /**
         * Lays blocks end to end, each starting where the previous one's scaled direction ended.
         * The direction is the guideline plus a z bend, currentZ, that changes by ±0.1 per block
         * and reverses beyond ±2 or on a 5% random chance. Each new GameBoard therefore gets its
         * own run of hills and dips.
         */
        private void initBlocks() {
            float x = 0f,
                  y = 0f,
                  z = 0f;
            
            blocks = new Block[blocks_num];
            
            float steepestZ = 2f;
            float currentZ = 0;
            int bendDirection = -1;
            
            int blocksOfStraight = 40; // num of blocks to stand straight at the beginning and at the end of the board
                   
            for(int i = 0; i < blocks_num; i++) {
                // make block
                PVector direction = guideline.get(); // get clone
                
                // Blocks 0 to 40 and 960 to 999 keep the plain guideline slope, so the start and
                // the approach to the finish are straight.
                if(i > blocksOfStraight && i < blocks_num - blocksOfStraight)  {
                    direction.add(new PVector(0, 0, currentZ));
                }
            
                direction.normalize();
                
                boolean isGoal = false;
                // With 1000 blocks this holds for i > 990, so blocks 991 to 999, nine in all, are
                // goal blocks. They use the guideline object itself as their direction.
                if((float)(blocks_num - i) / blocks_num < 0.01f) {
                    isGoal = true;
                    direction = guideline;
                }
                
                float width = 500f;
                // Each block's start x is i × BLOCK_RESOLUTION, a flat 5-unit spacing, while its
                // start y and z come from the running sums of the scaled directions below.
                Block block = new Block(this, BLOCK_RESOLUTION, width, direction, i * BLOCK_RESOLUTION, y, z, isGoal);
                blocks[i] = block;
                
                currentZ +=  bendDirection * 0.1f;
                if(currentZ > steepestZ || currentZ < -1 * steepestZ) {
                    bendDirection *= -1;
                } else if(random(0, 1) > 0.95f) { // small chance to swap between going up / down, resp going down / up 
                    bendDirection *= -1;
                }
                
                PVector adder = block.directionScaled();
                
                x += adder.x;
                y += adder.y;
                z += adder.z; 
                
            }
        }
        
        /**
         * Returns the first goal block (block 991 of 1000), or null if none. board.draw calls it
         * for every drawn block to place the Finish label.
         */
        public Block finishStarts() {
            for(int i = 0; i < blocks.length; i++) {
                if(blocks[i].isGoal) {
                    return blocks[i];
                }
            }
            return null;
        }
        
        /**
         * The last block; Block.draw adds a front wall only to this one.
         */
        public Block finishEnds() {
            return blocks[blocks.length - 1];
        }
        
        public PImage fluidImg() {
            return imgFluid;
        }
        
        /**
         * Steps the fluid and particles once, copies the dye into imgFluid, then draws only the
         * blocks between start and end. Each block takes the part of the fluid image that matches
         * its place in that range, so the whole 160-cell-wide image stretches over the drawn
         * blocks.
         */
        public void draw(float start, float end) {
            if(start < 0) {
                start = 0;
            }
            
            if(end > 1) {
                end = 1;
            }
            // draw any blocks inside of our drawing area
            
        	  fluidSolver.update();
        	  
        	  particleSystem.updateAndDraw();
        	  
        	  imgFluid.loadPixels();
              for (int i=0; i<fluidSolver.getNumCells(); i++) {
        		  int colorMult = 20;
            	  // Each cell shows 1 minus its dye × 20 per channel at alpha 0.7, so empty cells
            	  // are white and dye of 0.05 or more clears that channel.
            	  int clr = color(1 - fluidSolver.r[i] * colorMult, 1 - fluidSolver.g[i] * colorMult,  1 - fluidSolver.b[i] * colorMult, 0.7f);
            	  
                  imgFluid.pixels[i] = clr;
              }
              imgFluid.updatePixels();

            stroke(255, 255, 255);

            int sizeRelativeToBlocks = blockIndexAt(end) - blockIndexAt(start);
            for(int j = blockIndexAt(start); j <= blockIndexAt(end); j++) {
                pushMatrix();
                Block block = blocks[j];

                // Block.draw works in local coordinates, so the matrix is first moved to the
                // block's start point.
                translate(block.startCoords()[0], block.startCoords()[1], block.startCoords()[2] );
                
                fill(255, 255, 255, 1);
                block.draw( (float)( j - blockIndexAt(start) ) / sizeRelativeToBlocks ,
                            (float)( j + 1 - blockIndexAt(start) ) / sizeRelativeToBlocks);
                
                if(state == PLAYING ) {
                    // at() is the block under the player's cursor, so the Pushing or Pulling label
                    // follows it. Player 1's label sits across the block at its width plus 180;
                    // player 2's sits at -10.
                    if(players[0].at() == blocks[j]) {
                        // draw current force of player
                        pushMatrix();

                        players[0].setFill();

                        translate(0, blocks[j].getWidth() + 180f, 0f);
                        rotateZ(radians(270));
                        rotateX(radians(-45));
                        textFont(font, 50);
                        text(players[0].forceDirectionToString(), 0, 0, 0);
                        popMatrix();
                    }
                    if(players[1].at() == blocks[j]) {
                        // draw current force of player
                        pushMatrix();
                        
                        players[1].setFill();

                        translate(0, -10f, 0f);
                        rotateZ(radians(270));
                        rotateX(radians(-45));
                        textFont(font, 50);
                        text(players[1].forceDirectionToString(), 0, 0, 0);
                        popMatrix();
                    }   
                }
                
                if(blocks[j] == finishStarts()) {
                    pushMatrix();
                    
                    fill(1,0,0,0.4f);
                    translate( 80, 0f, 0f );
                    rotateZ(radians(270));
                    rotateX(radians(-45));
                    textFont(font, 64);
                    text("Finish", 0, 0, 0); 
                    
                    popMatrix();
                }
                PVector scaledDirection = blocks[j].directionScaled();
                translate(BLOCK_RESOLUTION, scaledDirection.y, scaledDirection.z);
                
                popMatrix();
            }
            
        }
        
        /**
         * Draws the board's side profile, x against z, scaled so the whole track fits maxWidth ×
         * maxHeight. While playing it marks the leading ball's block with a dot.
         */
        public void drawCurve(float maxWidth, float maxHeight) {
            float[] endCoords = endCoords();
            
            // abs keeps the vertical scale positive whatever the sign of the end height.
            // Horizontally, an end x of 5000 and maxWidth 400 give 0.08 per unit.
            float aspectRatioY = abs(maxHeight / endCoords[2]);
            float aspectRatioX = maxWidth / endCoords[0];
            
            PVector aspectRatio = new PVector(aspectRatioX, aspectRatioY);
            
            Block ballBlock = null;
            Ball ball = null;
            
            if(state == PLAYING) {
                ball = firstBall();
                ballBlock = blockAt(ball.coords()[0]);
            }
            
            float displayX = 0, displayY = 0; // position of the leading ball on the curve
            Block previous = blocks[0];
            float currentZ = 0;
            float currentX = 0;
            pushMatrix();
            beginShape();

            noFill();
            
            smooth();
            
                for(int i = 1; i < blocks.length; i++ ) {
                    Block block = blocks[i];
                    float[] prevCoords = previous.startCoords();
                    float[] coords = block.startCoords();
                    
                    // startCoords() returns a new array, so subtracting in place only changes this
                    // step's copy.
                    coords[0] -= prevCoords[0];
                    coords[2] -= prevCoords[2];

                    PVector step = new PVector(coords[0], coords[2]);
                    step.x *= aspectRatio.x;
                    step.y *= aspectRatio.y;
                    
                    currentX += step.x;
                    currentZ += step.y;
                    
                    // curveVertex uses the first and last points as control points only, so the
                    // drawn curve runs between the second and the second-to-last block.
                    curveVertex(currentX, -1f * currentZ);
                    
                    if(state == PLAYING) {
                        if(block == ballBlock) {
                            displayX = currentX;
                            displayY = currentZ;
                        }
                    }
                    
                    previous = block;
                }
            endShape();
            
            if(state == PLAYING) {
                noStroke();
                ball.player().setFill();
                
                ellipseMode(CENTER);
                ellipse( displayX, -1f * displayY, 15, 15 );
            }
            
            popMatrix();
        }
        
        
        /**
         * Adds dye, velocity and particles to the fluid at the normalized position (x, y), clamped
         * into 0..1. The dye hue cycles with x + y and frameCount, and the particles spawn at x, y
         * scaled to window pixels.
         */
        public void addForce(float x, float y, float dx, float dy) { // simple way for now
        	// Only fully still input is dropped. Example: dx 0.003 and dy 0 give 0.000009, which
        	// is enough to act.
        	float motion = (dx * dx + dy * dy * aspectRatio2);
        	if(motion > 0) {
	            if(x < 0) {
	                x = 0;
	            }
	            else if(x > 1) {
	                x = 1;
	            }
	            
	            if(y < 0) {
	                y = 0;
	            }
	            else if(y > 1) {
	                y = 1;
	            }
	            
	            float strength = 5f;
	        	float speed = 30f; // for dx / dy
	                   
	                  // add force and dye segments
	                  int index = fluidSolver.getIndexForNormalizedPosition(x, y);
	                  
	                  
	                  colorMode( HSB, 360, 1, 1 );
	                  // Example: x 0.5 and y 0.5 at frame 30 give (180 + 30) mod 360 = 210.
	                  float hue = ((x + y) * 180 + frameCount) % 360;
	                  int drawColor = color( hue, 1, 1 );
	                  // This leaves the colour range at 0..1 for every later fill, stroke and tint
	                  // call, such as fill(1, 1, 1, 0.4f).
	                  colorMode( RGB, 1 );    
	                                          
	                  // Dye and velocity go into the solver's rOld/gOld/bOld and uOld/vOld arrays
	                  // at the cell for (x, y), scaled by strength 5 and speed 30.
	                  fluidSolver.rOld  [index] += red(drawColor) * strength;
	                  fluidSolver.gOld[index] += green(drawColor) * strength;
	                  fluidSolver.bOld [index] += blue(drawColor) * strength;
	                  
	                  // Particles get the complementary colour, matching how the fluid image shows
	                  // 1 minus the dye.
	                  particleSystem.addParticles(x * width, y * height, 10, 1 - red(drawColor), 1-green(drawColor), 1-blue(drawColor));
	                  
	                  fluidSolver.uOld[index] += dx * speed;
	                  fluidSolver.vOld[index] += dy * speed;
	        	 }
        }
        
    }
    
    /**
     * A 5-unit long, 500-unit wide segment of the track, tilted along its direction vector. It
     * stores its start point in world units, whether it belongs to the goal, and the balls
     * registered on it.
     */
    class Block {
        
        private PVector direction;
        private float length, width; // rect surface
        // drawing-start-coords
        private float start_x, start_y, start_z;
    
        private GameBoard board;
        
        private boolean isGoal;
        
        /**
         * Ball.updateVelocity fills this list and draw() empties it, so it holds this frame's
         * balls if the block was drawn the frame before.
         */
        private ArrayList balls ;
        
        // constructor
        public Block(GameBoard board, float length, float width, PVector direction, float start_x, float start_y, float start_z, boolean isGoal) {
            this.length = length;
            this.width = width;
            this.direction = direction;

            this.start_x = start_x;
            this.start_y = start_y;
            this.start_z = start_z;
            
            this.board = board;
            
            this.isGoal = isGoal;
            
            balls = new ArrayList();
            
        }
        
        /**
         * (0, 1, 0) × direction = (dz, 0, -dx); negated it is (-dz, 0, dx). For a flat direction
         * (1, 0, 0) that is (0, 0, 1).
         */
        public PVector normal() {
            PVector normal = new PVector(0, 1f, 0).cross(direction);
            normal.mult(-1f);
            normal.normalize();
            
            return normal;
        }
        
        public void addBall(Ball ball) {
            balls.add(ball);
        }
        
        public ArrayList getBalls() {
            return balls;
        }
        
        /**
         * Direction × length 5. initBlocks sums these to place each next block.
         */
        public PVector directionScaled() {
            PVector dir = new PVector(direction.x, direction.y, direction.z);
            dir.mult(length);
            return dir;
        }
        
        public PVector directionNormalized() {
            PVector dir = new PVector(direction.x, direction.y, direction.z);
            dir.normalize();
            return dir;
        }
        
        // get the z coord of a certain point on the block via x-distance in relation to the starting point
        public float z(float dist) {
            // Returns direction.z × dist. Example: direction.z -0.85 and dist 5 give -4.25.
            PVector vec = new PVector(direction.x, direction.y, direction.z);
            vec.mult(dist);
            
            return vec.z;
        }
        
        /**
         * Draws in local coordinates as a textured quad from (0, 0, 0) to (length, width, z),
         * using the u range given for this block. Goal blocks are tinted red and get translucent
         * side and top walls 40 units high; the final block also gets a front wall.
         */
        public void draw(float uBegin, float uEnd) {
            // Clearing the list here is what resets block registrations between frames.
            balls = new ArrayList();

            float z = z(length);
            
            // paint the block
            PImage image = board.fluidImg(); 
            
            // draw vertexwise with known coords
            textureMode(NORMALIZED);
            
            tint(255, 255, 255);
            noStroke();
            
            if(isGoal()) {
                tint(255, 0, 0);
            }
            
            beginShape();

                texture(image);
    
                vertex(0f,             0f,                      0f, uBegin, 0f);
                vertex(0f,             width,                    0f, uBegin, 1f);
                vertex(length,        width,                    z,  uEnd,  1f);
                vertex(length,        0f,                      z,  uEnd,  0f);
    
            endShape();
            
            fill(1,0,0,0.2f);
            if(isGoal) {
                float height = 40f;
                beginShape(QUADS);
                    // left side
                    vertex(0f, 0f, 0f);
                    vertex(0f, 0f, height);
                    vertex(length, 0f, height + z);
                    vertex(length, 0f, z);
                    
                    // right side
                    vertex(0f, width, 0f);
                    vertex(0f, width, height);
                    vertex(length, width, height + z);
                    vertex(length, width, z);
                    
                    // top
                    vertex(0f, 0f, height);
                    vertex(0f, width, height);
                    vertex(length, width, height + z);
                    vertex(length, 0, height + z);
                    
                    
                    if(this == board.finishEnds()) {
                        // in front
                        vertex(length, 0f, z);
                        vertex(length, 0f, height + z);
                        vertex(length, width, height + z);
                        vertex(length, width, z);
                    }
                endShape();
            }
            
            
        }
        
        public boolean isGoal() {
            return isGoal;
        }
        
        public float getWidth() {
            return width;
        }
        
        public float getLength() {
            return length;
        }
        
        public float[] startCoords() {
            return new float[] {start_x, start_y, start_z}; 
        }
        
        
    }

    /**
     * A dot in window-pixel space that drifts with the fluid and fades each update. Alpha 0 marks
     * it as free, and ParticleSystem skips it.
     */
    class Particle {
    	// create the vars
		static final float MOMENTUM = 0.5f;
		/**
		 * update sets new velocity = fluid velocity × window size × mass × 0.6 + old velocity ×
		 * 0.5.
		 */
		static final float FLUID_FORCE = 0.6f;

		float x, y;
		float vx, vy;
		float radius;
		float alpha;
		float mass;
		float r, g, b;

		// own custom constructor
		public void init(float x, float y, float r, float g, float b) {
			// A plain method is used instead of a constructor so ParticleSystem can reuse its
			// fixed pool. Alpha (0.3..1) and mass (0.1..1) are random for each spawn.
			this.x = x;
			this.y = y;
			vx = 0;
			vy = 0;
			radius = 5;
			alpha = random(0.3f, 1);
			mass = random(0.1f, 1);
			this.r = r;
			this.g = g;
			this.b = b;
		}

		// update
		public void update() {
			if (alpha == 0) {
				return;
			}
			// read fluid info to alter speed
			int fluidIndex = board.fluidSolver().getIndexForNormalizedPosition(x * board.invWidth, y * board.invHeight);
			// The solver's u and v at the particle's cell are converted to pixels by multiplying
			// by width and height.
			vx = board.fluidSolver().u[fluidIndex] * width  * mass * FLUID_FORCE + vx * MOMENTUM;
			vy = board.fluidSolver().v[fluidIndex] * height * mass * FLUID_FORCE + vy * MOMENTUM;
			x += vx;
			y += vy;

			// bounce off the borders
			if (x < 0) {
				x = 0;
				vx *= -1;
			} 
			else if (x > width) {
				x = width;
				vx *= -1;
			}
			
			if (y < 0) {
				y = 0;
				vy *= -1;
			} 
			else if (y > height) {
				y = height;
				vy *= -1;
			}
			
			// adds some random movement
			if (vx * vx + vy * vy < 1) {
				// A particle moving under 1 pixel per update gets a random velocity in -1..1 on
				// each axis, so it keeps jittering.
				vx = random(-1, 1);
				vy = random(-1, 1);
			}					
			
			// Alpha 1 falls below 0.01 after 90 updates at × 0.95 and is then set to 0, which
			// frees the slot.
			alpha *= 0.95f;
			if (alpha < 0.01f) {
				alpha = 0;
			}
		}

		
		/**
		 * Maps the particle's window x into the visible slice and its window y to a fraction
		 * across the board, then draws a 1.8-unit square 0.1 above the track.
		 */
		public void draw() {
			// map the particle position onto the board's drawing area
			float x = this.x / width,
				  y = this.y / height;
			
			float[] drawingAreaCoords = drawing_area_coords();
			// drawing_coords is null until drawGame first runs, e.g. during the first board sweep,
			// so particles are not drawn then.
			if(drawingAreaCoords == null || drawingAreaCoords.length != 2) {
				return;
			}
			
			// Example: a slice of 0.1..0.5 and a particle at half the window width give x = 0.3.
			x = drawingAreaCoords[0] + (drawingAreaCoords[1] - drawingAreaCoords[0]) * x;
			
			
			float	size = 0.9f;
			pushMatrix();
		    	
		    	float startX = x - size / board.boardlen(),
	                  endX = x + size / board.boardlen();
		    	
		    	noStroke();
		    	smooth();
		    	
		    	fill(r,g,b,alpha);
				beginShape();
			
				if(startX < 0) {
					startX = 0;
				}
				
				float[] startXYZ = board.getCoords(startX, y);
				vertex(startXYZ[0], startXYZ[1] + size, startXYZ[2] + 0.1f);
				vertex(startXYZ[0], startXYZ[1] - size, startXYZ[2] + 0.1f);
				
			
				if(endX > 1) {
					endX = 1;
				}
				
				float[] endXYZ = board.getCoords(endX, y);
				vertex(endXYZ[0], endXYZ[1] - size, endXYZ[2] + 0.1f);
				vertex(endXYZ[0], endXYZ[1] + size, endXYZ[2] + 0.1f);
				
				endShape();
				
		    popMatrix();
		}
			
    }
    
    boolean renderUsingVA = true;
    
    // create the fadeToColor
    public void fadeToColor(GL gl, float r, float g, float b, float speed) {
    	  // Draws a window-sized quad in immediate-mode GL with standard alpha blending, so speed
    	  // is the quad's opacity. At 0.1 each pixel moves 10% of the way towards (r, g, b).
    	  gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
    	  gl.glColor4f(r, g, b, speed);
    	  gl.glBegin(GL.GL_QUADS);
    	    gl.glVertex2f(0, 0);
    	    gl.glVertex2f(width, 0);
    	    gl.glVertex2f(width, height);
    	    gl.glVertex2f(0, height);
    	    gl.glEnd();
    }
    
    /**
     * A fixed pool of 5000 Particle objects reused in turn. addParticle overwrites the slot at
     * curIndex, so after 5000 additions the oldest particles are recycled even if still visible.
     */
    class ParticleSystem {
    	  FloatBuffer posArray;
    	  FloatBuffer colArray;
    	  static final int maxParticles = 5000;
    	  int curIndex;
    	    Particle[] particles = new Particle[maxParticles];
    	    
    		ParticleSystem() {
    		    for (int i=0; i<maxParticles; i++) {
    		      particles[i] = new Particle();
    		    }
    		    curIndex = 0;
    		    posArray = BufferUtil.newFloatBuffer( maxParticles * 4);
    		    colArray = BufferUtil.newFloatBuffer( maxParticles * 6);
    		}
    		
			/**
			 * The whole pool is scanned each frame, but only particles with alpha above 0 are
			 * updated and drawn.
			 */
			public void updateAndDraw() {
    		    // draw particles
    		    for (int i=0; i<maxParticles; i++) {
    		      if (particles[i].alpha > 0) {
    			particles[i].update();
    			particles[i].draw();
    		      }
    		    }
				
			}

			/**
			 * addForce asks for 10 per call, giving 5 white and 5 coloured particles, each within
			 * ±30 pixels of the point.
			 */
			public void addParticles(float x, float y, int count, float r, float g, float b) {
    		    // add particles, every second one is white
    		    for (int i=0; i<count; i++) {
    		    	float red = r;
    		    	float green = g;
    		    	float blue = b;
    		    	if(i % 2 == 0) {
    		     		 red = 1f;
    			      	 green = 1f;
    			      	 blue = 1f;
    		    	}
    		      addParticle(x + random(-30, 30), y + random(-30, 30), red, green, blue);
    		    }
				
			}

		    public void addParticle(float x, float y, float r, float g, float b) {
	    	    particles[curIndex].init(x, y, r, g, b);
	    	    curIndex++;
	    	    if (curIndex >= maxParticles) {
	    	      curIndex = 0;
	    	    }
	    	  }
    }
    
    /**
     * One player's cursor, held directions, up to 3 force points and score. x is a fraction across
     * the visible slice rather than the whole board, and y a fraction of the block width. move()
     * integrates velocity and stirs the fluid.
     */
    class Player {
        public static final int MAX_PLAYERS = 2;
        private static final float FRICTION = 0.05f,
              MAX_SPEED = 50f;
        private int ID; // so this is like the playernumber 
        private float x, y;
        private PVector velocity; 
        private PVector[] accelerations; // one per direction
        private ArrayList force_points;
        private int max_force_points;
        private int points;
        private int force_direction;
        private float size; // circle/block/whatever
        
        /**
         * Indexes into accelerations. Inside Player these hide the applet's key constants of the
         * same names.
         */
        private static final int LEFT = 0;
        private static final int UP = 1;
        private static final int RIGHT = 2;
        private static final int DOWN = 3;
        
        
        /**
         * IDs 0, 1 and 2 are accepted. setFill colours ID 1 green and any other ID red.
         */
        public Player(int ID, float x, float y) throws Exception {
            if(ID < 0 || ID > MAX_PLAYERS) {
                throw new Exception("Player ID not possible");
            }
            this.ID = ID;
            reset(x, y);
            max_force_points = 3;
            size = 10f;
            points = 0;
        }
        
        public int ID() {
            return ID;
        }
        
        /**
         * Scans the shared ball list on every call; checkBalls uses it to see that one side has no
         * balls left.
         */
        public int numOfBalls() {
            int num = 0;
            for(int i = 0; i < balls.size(); i++) {
                if(((Ball)balls.get(i)).player() == this) {
                    num += 1;
                }
            }
            
            return num;
        }
        
        /**
         * Clamps the start position into 0..1 and clears velocity, held directions, force points
         * and the push/pull mode (back to 1, Pushing). Points are kept across rounds.
         */
        public void reset(float x, float y) {
            if(x < 0) {
                x = 0;
            }
            else if(x > 1) {
                x = 1;
            }
            
            if(y < 0) {
                y = 0;
            }
            else if(y > 1) {
                y = 1;
            }
            
            this.x = x;
            this.y = y;
            
            velocity = new PVector(0, 0, 0);
            accelerations = new PVector[4];
            force_points = new ArrayList();
            force_direction = 1;
            
            for(int i = 0; i < accelerations.length; i++) {
                accelerations[i] = new PVector(0, 0, 0);
            }
        }
        
        public void addPoints(int p) {
            points += p;
        }
        
        public int points() {
            return points;
        }
        
        /*
         * @returns nearest-block
         */
        public Block at() {
            // Maps x from a slice fraction to a board fraction, e.g. x 0.25 on a 0.2..0.6 slice
            // gives 0.3. Before the first game frame it returns block 0.
            float[] coords = drawing_area_coords();
            if(coords == null) {
                return board.blockAt(0);
            } 
            
            float x = coords[0] + ( coords[1] - coords[0] ) * this.x;
            return board.blockAt(x);
        }
        
        /**
         * Swaps LEFT with RIGHT and UP with DOWN; any other value gives UP.
         */
        private int getOppositeDirection(int direction) {
            if(direction == LEFT) {
                return RIGHT;
            } else if(direction == RIGHT) {
                return LEFT;
            } 
            
            if(direction == UP) {
                return DOWN;
            } 
            
            return UP;   
        }
        
        /**
         * -1 reads as Pulling and 1 as Pushing, matching drag(), where push_direction 1 moves
         * balls away from the point.
         */
        public String forceDirectionToString() {
            if(force_direction == -1) {
                return "Pulling";
            } else {
                return "Pushing";
            }
        }
        
        /**
         * x wins over y. A zero vector, from a key that is not one of this player's, never gets
         * here. The index only needs to match between addAcceleration and removeAcceleration.
         */
        private int direction(PVector direction) {
            if(direction.x < 0) {
                return LEFT;
            } else if(direction.x > 0) {
                return RIGHT;
            }
                
            if(direction.y > 0) {
                return UP;
            } 
            
            return DOWN;
        }
        
        /**
         * Releasing a key clears only its own slot.
         */
        public void removeAcceleration(PVector direction) {
            if(direction.mag() == 0) // not one of this player's keys
                return;
            int directionInt = direction(direction);
            
            accelerations[directionInt] = new PVector(0, 0, 0);
        }
        
        /*
         * Adds acceleration to itself
         * gets the direction from the keyPressed function
         */
        public void addAcceleration(PVector direction) {
             if(direction.mag() == 0) // not one of this player's keys
                 return;
             int directionInt = direction(direction);  
             
             // Pressing a key stores its vector and clears the opposite slot, so pressing right
             // while left is held cancels left. keyPressed builds a new vector per event, so no
             // two slots share one.
             accelerations[directionInt] = direction;

             accelerations[getOppositeDirection(directionInt)] = new PVector(0, 0, 0);
        }
        
        /**
         * Velocity is capped at 50 and friction then removes 5% of it. The step is velocity × 3,
         * turned into fractions of the slice width for x and of the block width for y. Example:
         * velocity.x 10 moves x by 30 / 2000 = 0.015.
         */
        public void move() {
            Block block = board.blockAt(x);
            
            PVector total = new PVector(0, 0, 0);
            // Held directions are summed, scaled by 1.2 and accumulated into velocity.
            for(int i = 0; i < accelerations.length; i++) {
                total.add(accelerations[i]);
            }
            
            total.mult(1.2f);
            
            velocity.add(total);

            PVector frictionForce = velocity.get();
            // A zero velocity stays zero after normalize(), so the friction is zero as well.
            frictionForce.normalize();
            frictionForce.mult(-1f);
            
            if(abs(velocity.mag()) > MAX_SPEED) {
                velocity.normalize();
                velocity.mult(MAX_SPEED);
            }
            
            frictionForce.mult(FRICTION * abs(velocity.mag()));
            velocity.add(frictionForce);
            
            PVector step = velocity.get();
            step.mult(3);
            
            x = x + step.x / max_len_to_draw;
            y = y + step.y / block.getWidth();
            
            checkBoundaries();
            
            // The cursor stirs the fluid with -0.001 × velocity, opposite to its direction of
            // travel.
            board.addForce(x, y, velocity.x * (-0.001f), velocity.y * (-0.001f));
        }
        
        /**
         * The x margin is 10 / 2000 = 0.005, and twice that, 0.01, in y. Reaching an edge clamps
         * the position and zeroes that velocity component.
         */
        private void checkBoundaries() {
            float margin = this.size / max_len_to_draw;
            
            if(x < margin) {
                x = margin;
                velocity.x = 0;
            } else if(x > 1 - margin) {
                x = 1 - margin;
                velocity.x = 0;
            } 
            
            if(y < 2 * margin) {
                y = 2 * margin;
                velocity.y = 0;
            } else if(y > 1 - 2 * margin) {
                y = 1 - 2 * margin;
                velocity.y = 0;
            }
        }
        
        
        public void changeForceDirection() {
            force_direction *= -1;
        }
        
        public void setFill() {
            if(ID() == 1) {
                fill(0.4f, 0.6f, 0.3f, 1f);
            } else {
                fill(0.8f, 0.3f, 0.3f, 1f);
            }
        }
        
        /**
         * Turns x into a board fraction through the current slice and stores the current push/pull
         * mode. At the limit of 3 points the oldest, at index 0, is dropped first. keyPressed
         * calls this only while PLAYING, when drawing_coords has been set.
         */
        public void addForcePoint() {
            float[] drawingAreaCoords = drawing_area_coords();
            float forcePointX = drawingAreaCoords[0] + ( drawingAreaCoords[1] - drawingAreaCoords[0] ) * x;
            ForcePoint point = new ForcePoint(forcePointX, y, force_direction, this);
            
            if(force_points.size() >= max_force_points) {
                force_points.remove(0);
            }
            force_points.add(point);
        }
        
        /**
         * Matches by identity and removes the first match; a point not in the list changes
         * nothing.
         */
        public void removeForcePoint(ForcePoint point) {
            for(int i = 0; i < force_points.size(); i++) {
                if(point == force_points.get(i)) {
                    force_points.remove(i);
                    return;
                }
            }
        }
        
        public ArrayList forcePoints() {
            return force_points;
        }
        
        /**
         * Draws the cursor as a 20 × 20 unit square, 1 unit above the track, at its board position
         * within the slice.
         */
        public void draw(float drawingAreaStart, float drawingAreaEnd) {
            float xPos = drawingAreaStart + ( drawingAreaEnd - drawingAreaStart ) * x;
            
            pushMatrix();
                noLights();
                lights();
                
                stroke(0, 0, 0, 1);
                
                setFill();
                
                beginShape();
                    float startX = xPos - size / board.boardlen(),
                          endX = xPos + size / board.boardlen();
                    
                    if(startX < 0) {
                        startX = 0;
                    }
                    
                    float[] startXYZ = board.getCoords(startX, y);
                    vertex(startXYZ[0], startXYZ[1] + size, startXYZ[2] + 1);
                    vertex(startXYZ[0], startXYZ[1] - size, startXYZ[2] + 1);
                    
                    if(endX > 1) {
                        endX = 1;
                    }
                    
                    float[] endXYZ = board.getCoords(endX, y);
                    vertex(endXYZ[0], endXYZ[1] - size, endXYZ[2] + 1);
                    vertex(endXYZ[0], endXYZ[1] + size, endXYZ[2] + 1);
                    
        	    endShape();
                
            popMatrix();
        }
        
    }
    public static void main(String[] args) {
       // --present runs full screen with the given colour around the 1280 × 720 canvas, and
       // --hide-stop hides the stop button. The last argument names this class for PApplet to
       // launch.
       PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--hide-stop", "Powerslide" });
    }
}
