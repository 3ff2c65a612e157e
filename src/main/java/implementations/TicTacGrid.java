/*
 * A match-three board built on Grid. Players swap two adjacent cells by click-and-click or by
 * hover-dragging, and a swap is accepted only if it makes a run of three. sample() clears runs,
 * awards points that rise through cascades and refills a shared time budget. A TimerEffect drains
 * that budget while no cell animation runs and calls gameOver at zero, which plays an exit effect
 * and then switches view. close() saves an unfinished game and sets the "game.resume" flag, which
 * init() checks to reload instead of building a fresh board.
 */
package implementations;

import com.norbetor.pharo.core.App;

import diamond.Cell;
import diamond.Effect;
import diamond.Grid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TicTacGrid
        extends Grid {

    /**
     * Selection state: -1 is nothing selected, a cell id is a cell waiting for its swap partner,
     * and -2 marks a finished hover swap so the next click event is swallowed.
     */
    int select = -1;
    /**
     * Points multiplier. It goes back to 1 when a swap starts with no effect running and rises by
     * one for each scored cell, so chains and cascades pay more.
     */
    int score_power = 1;
    int score_show;

    /**
     * Cap of the time budget. time drains by timeOff per timer frame and grows by timeAdd per
     * scored cell.
     */
    static int MAXTIME = 40000;
    int time = MAXTIME;
    int timeOff;
    int timeAdd;

    Image imgBar;
    boolean gameOver;
    /**
     * Pixels a dropping cell moves per 50 ms step; init recomputes it from the cell height.
     */
    static int DROPSPEED = 4;

    public Cell createCell() {
        return new TestCell();
    }

    public void init() {
        timeAdd = 1000;
        timeOff = 90;
        imgBar = App.loadImage("/scorebar.png");
        // Example: w=240 and a 40-pixel cube give 6 columns 40 high; with h=320 and a 20-pixel
        // bar, 300/40 gives 7 rows, leaving 40 pixels, so y moves down 40 and the board sits at
        // the bottom below the bar.
        int hcells = w / App.loadImage("/cube_0.png").getWidth();
        int cellheight = w / hcells;
        int vcells = (h - imgBar.getHeight()) / cellheight;
        int hd = vcells * cellheight;
        hd = h - hd;
        y += hd;

        setScore(0);
        score_show = getScore();
        gameOver = false;

        // The timer runs from the start, whether the board is loaded or newly built.
        new TimerEffect().initStart();

        if (App.getGlobalValue("game.resume", "").length() > 0) {
            loadGame();
        } else {
            initByDimension(hcells, vcells, App.loadImage("/cube_0.png").getWidth());
        }

        // A third of the cell height. For 40 pixels that is 13, so a drop from -40 reaches 0 in
        // four 50 ms steps.
        DROPSPEED = Grid.CELLHEIGHT / 3;
    }

    public void close() {
        // Only a running game is saved; gameOver has already cleared the resume flag.
        if (!gameOver) {
            saveGame();
            App.setGlobalValue("game.resume", "true");
        }
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
        super.paint(g);

        // cell hover
        Cell cHover = getCell(getHoverId());
        if (cHover != null) {
            g.setColor(-1);
            g.drawRect(getCellLeft(cHover.getId()), getCellTop(cHover.getId()), Grid.CELLWIDTH - 1, Grid.CELLHEIGHT - 1);
        }

        // let the shown score count up to the real score
        if (score_show < getScore()) {
            // Counts the shown score toward the real one. A gap over 100 adds 110 in one paint
            // (100, then 10), a gap over 10 adds 10, and a smaller gap adds 1.
            if (score_show + 100 < getScore()) {
                score_show += 100;
            }
            if (score_show + 10 < getScore()) {
                score_show += 10;
            } else {
                score_show++;
            }
        }

        // selected cell
        if (select > -1) {
            g.setColor(255, 0, 0);
            g.drawRect(getCellLeft(getCell(select).getId()), getCellTop(getCell(select).getId()), Grid.CELLWIDTH - 1, Grid.CELLHEIGHT - 1);
        }

        // score timer
        int timepct = time * 100 / MAXTIME;
        int blackoutx = timepct;
        int blackoutwidth = 100 - timepct;

        if (w > 320) {
            blackoutwidth *= 2;
            blackoutx *= 2;
        }

        // Anchor 20 is TOP|LEFT.
        g.drawImage(imgBar, 0, 0, 20);
        g.setColor(0);
        g.fillRect(blackoutx + 3, 3, blackoutwidth, 9);

        // score
        drawNumber(g, score_show, w - 2, 2, Graphics.RIGHT | Graphics.TOP);
    }

    public void uiHover(Cell hoverCell, boolean hoverOn) {
        // swap if hover is used
        int hid = getHoverId();
        // Fires once per drag, when the pointer is over a cell other than the hover cell. Setting
        // select to -2 makes uiClick ignore the release that ends the drag.
        if (!hoverSwapDone && hid != -1 && hoverCell.getId() != hid) {
            hoverSwapDone = true;
            getCell(hid).select(false);
            hoverCell.select(false);
            if (checkSwap(hid, hoverCell.getId())) {
                if (!inCellEffect()) {
                    score_power = 1;
                }
                ceSwap(hid, hoverCell.getId());
            } else {
                App.playSound("snd.error");
            }
            select = -2;
        }
    }

    /**
     * Swaps the cells, checks all four runs through both, then swaps them back, so the board is
     * unchanged on return. Non-adjacent pairs return false without swapping.
     */
    private boolean checkSwap(int id1, int id2) {
        boolean ret = false;
        // only adjacent cells whose swap creates a match
        if (areAdjacentCells(id1, id2)) {
            swapCells(id1, id2);
            if (findMatchHor(id1).length >= 3) {
                ret = true;
            } else if (findMatchVer(id1).length >= 3) {
                ret = true;
            } else if (findMatchHor(id2).length >= 3) {
                ret = true;
            } else if (findMatchVer(id2).length >= 3) {
                ret = true;
            }
            swapCells(id1, id2);
        }
        return ret;
    }

    boolean hoverSwapDone = false;

    public void uiClick(Cell clickCell, boolean pressed) {
        // After a hover swap, this click event only clears the state, pressed or not.
        if (select == -2) {
            select = -1;
            hoverSwapDone = false;
        } else if (!pressed) {
            hoverSwapDone = false;
            if (select != -1) {
                if (select == clickCell.getId()) {
                    ceSelect(clickCell.getId(), false);
                    select = -1;
                } else {
                    getCell(select).select(false);
                    if (checkSwap(select, clickCell.getId())) {
                        if (!inCellEffect()) {
                            score_power = 1;
                        }
                        ceSwap(select, clickCell.getId());
                    } else {
                        App.playSound("snd.error");
                    }
                    select = -1;
                }
            } else {
                select = clickCell.getId();
                ceSelect(clickCell.getId(), true);
            }
        }
    }

    /**
     * Only runs of three or more score. Each cell in a run that is not in an effect and has type 0
     * or 1 earns 2 times score_power and adds timeAdd to time, capped at MAXTIME.
     */
    private void addScore(int[] hids, int[] vids) {
        int s = 2;
        if (hids.length >= 3) {
            for (int i = 0; i < hids.length; i++) {
                if (!getCell(hids[i]).inEffect()) {
                    if (getCell(hids[i]).getType() == 0 || getCell(hids[i]).getType() == 1) {
                        addScore(s, (TestCell) getCell(hids[i]));
                        time += timeAdd;
                        if (time > MAXTIME) {
                            time = MAXTIME;
                        }

                    }
                }
            }
        }
        if (vids.length >= 3) {
            for (int i = 0; i < vids.length; i++) {
                if (!getCell(vids[i]).inEffect()) {
                    if (getCell(vids[i]).getType() == 0 || getCell(vids[i]).getType() == 1) {
                        addScore(s, (TestCell) getCell(vids[i]));
                        time += timeAdd;
                        if (time > MAXTIME) {
                            time = MAXTIME;
                        }
                    }
                }
            }
        }
    }

    private void addScore(int s, TestCell c) {
        // Example: score_power 3 gives 6 points, a 6 ms vibration (never over 100), a floating 6
        // and a multiplier of 4 for the next cell.
        int i = s * score_power;
        int vibtime = i;
        if (vibtime > 100) {
            vibtime = 100;
        }
        App.vibrate(vibtime);
        ScoreEffect e = new ScoreEffect();
        e.initStart(i, c);
        addScore(i);

        score_power++;
    }

    public void sample() {
        super.sample();
        // if not in action, check for matches
        if (!inCellEffect()) {
            for (int i = 0; i < getCellCount(); i++) {
                int[] vmatch = findMatchVer(i);
                int[] hmatch = findMatchHor(i);
                addScore(hmatch, vmatch);
                if (vmatch.length >= 3) {
                    ceDelete(vmatch);
                    App.vibrate(20);
                }
                if (hmatch.length >= 3) {
                    ceDelete(hmatch);
                    App.vibrate(20);
                }
            }
        }
    }

    void gameOver() {
        // Clearing the resume flag makes the next init build a fresh board. The shown score jumps
        // to the final value.
        App.setGlobalValue("game.resume", "");
        App.setGlobalValue("game.no-resume", "true");
        gameOver = true;
        score_show = getScore();
        new StartAndExitEffect().initStart();
    }

    /**
     * One board cell. Its random type picks a normal and an alternate image, and frame drives the
     * delete animation.
     */
    class TestCell
            extends Cell {
        Image img;
        Image imgS;
        int frame = 0;
        Effect timer = new Effect();

        public void paint(Graphics g) {
            if (!isEmpty()) {
                // While deleting, the alternate image is drawn at the cell centre.
                if (frame > 0) {
                    if (img != null) {
                        g.drawImage(imgS, getCenterX(), getCenterY(), 96);
                    }
                } else if (img != null) {
                    g.drawImage(img, getLeft(), getTop(), 20);
                }
            }
        }

        public void effectStart(int effect) {
            super.effectStart(effect);
            frame = 0;
            paint_offset_y = 0;

            // drop effects start one cell above
            if (effect == EFFECT_DROP || effect == EFFECT_NEW) {
                paint_offset_y -= Grid.CELLHEIGHT;
                timer.setTime(50);
                timer.start();
            }

        }

        public boolean effectSample(int effect) {
            boolean ready = super.effectSample(effect);
            // A drop moves DROPSPEED every 50 ms and is ready only once the offset is clamped to
            // 0.
            if (effect == EFFECT_DROP || effect == EFFECT_NEW) {
                if (timer.isDone()) {
                    paint_offset_y += DROPSPEED;
                    if (paint_offset_y >= 0) {
                        paint_offset_y = 0;
                    } else {
                        timer.setTime(50);
                        timer.start();
                        ready = false;
                    }
                } else {
                    ready = false;
                }
            } else if (effect == EFFECT_DELETE) {
                if (timer.isDone()) {
                    frame++;
                    if (frame < 2) {
                        timer.setTime(50);
                        timer.start();
                        ready = false;
                    }
                } else {
                    ready = false;
                }
            }

            return ready;
        }

        public void reset() {
            init();
        }

        public boolean isMatch(Cell checkCell) {
            return super.isMatch(checkCell);
        }

        public void init() {
            frame = 0;
            setType(-1);
            state = STATE_ACTIVE;
            // Rerolls the type until no horizontal or vertical run of three passes through this
            // cell, so new cells never start a match.
            while (getType() == -1) {
                setType(App.getRandom(5));

                // check for equal neighbours
                int[] match = TicTacGrid.this.findMatchHor(getId());
                if (match.length >= 3) {
                    setType(-1);
                } else {
                    match = TicTacGrid.this.findMatchVer(getId());
                    if (match.length >= 3) {
                        setType(-1);
                    }
                }
            }
            img = App.loadImage("/cube_" + getType() + ".png");
            imgS = App.loadImage("/cubes_" + getType() + ".png");
        }

        public void persist(DataOutputStream dout) throws IOException {
            super.persist(dout);
            // Written after the base data; the reading overload must use the same order.
            dout.writeInt(frame);
        }

        public void persist(DataInputStream din) throws IOException {
            super.persist(din);
            frame = din.readInt();
            // Images are not stored; they are reloaded from the restored type, and a new timer
            // replaces the old one.
            img = App.loadImage("/cube_" + getType() + ".png");
            imgS = App.loadImage("/cubes_" + getType() + ".png");
            timer = new Effect();
        }
    }

    /**
     * A repeating 10 second cycle of 100 frames that never reports done.
     */
    class TimerEffect
            extends Effect {

        int lastFrame;

        void initStart() {
            setTime(10000); // 10 sec
            setFrames(100); // 100 frames
            lastFrame = -1;
            startEffect(this);
        }

        public boolean isDone() {
            // timer is decreased on new frame
            if (getFrame() != lastFrame) {
                // subtract time while no cell effect is running
                if (!TicTacGrid.this.inCellEffect() && !TicTacGrid.this.gameOver) {
                    TicTacGrid.this.time -= TicTacGrid.this.timeOff;
                    if (TicTacGrid.this.time <= 0) {
                        TicTacGrid.this.gameOver();
                    }

                }
                lastFrame = getFrame();
            }
            // finished, speed up and restart
            if (super.isDone()) {
                // Each finished cycle raises the drain by 8 in total, capped at MAXTIME/2.
                // Example: 90 per frame costs 9000 ms of budget per cycle; the next cycle costs 98
                // per frame.
                TicTacGrid.this.timeOff += 4;
                TicTacGrid.this.timeOff += 4;
                if (TicTacGrid.this.timeOff > (MAXTIME / 2)) {
                    TicTacGrid.this.timeOff = (MAXTIME / 2);
                }
                start();
            }
            return false;
        }

    }

    /**
     * Shows the points won at the scored cell for 2 seconds, drifting up and left by a pixel each
     * paint.
     */
    class ScoreEffect
            extends Effect {

        int score_effect;

        void initStart(int s, TestCell c) {
            score_effect = s;
            setTime(2000);
            setX(c.getCenterX());
            setY(c.getCenterY());
            startEffect(this);
        }

        public void paint(Graphics g) {
            drawNumber(g, score_effect, getX(), getY(), 96);
            move(-1, -1);
        }

    }

    class StartAndExitEffect
            extends Effect {
        Image imgE;

        /**
         * Blocks input and shows the game-over image centred for 3 seconds. When it ends, isDone
         * switches to the view whose id is stored under "view.gameover".
         */
        void initStart() {
            setTime(3000);
            blockUI(true);
            startEffect(this);
            imgE = App.loadImage("/gameover.png");
        }

        public boolean isDone() {
            boolean ret = super.isDone();
            if (ret) {
                App.activateView(App.getGlobalValueInt("view.gameover"));
            }
            return ret;
        }

        public void paint(Graphics g) {
            g.drawImage(imgE, TicTacGrid.this.w >> 1, TicTacGrid.this.h >> 1, 96);
        }

    }

    public void persist(DataOutputStream dout) throws IOException {
        // The field order here must match the reading overload below.
        super.persist(dout);
        dout.writeInt(select);
        dout.writeInt(score_power);
        dout.writeInt(time);
        dout.writeInt(timeAdd);
        dout.writeInt(timeOff);
    }

    public void persist(DataInputStream din) throws IOException {
        super.persist(din);
        select = din.readInt();
        score_power = din.readInt();
        time = din.readInt();
        timeAdd = din.readInt();
        timeOff = din.readInt();
        // The shown score is set to the loaded score so it does not count up from zero after a
        // resume.
        score_show = getScore();
    }
}
