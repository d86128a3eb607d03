/*
 * Runs a panel puzzle on its own thread: a title screen with falling colored blocks, then a grid
 * that gains a random bottom row on a timer while the player moves a cursor row and rotates it to
 * line up equal panels. Each 100 ms tick, calccount advances the state and paintscr draws it. Both
 * methods, and keyPressed, share the panels grid and the dwflg bits (1 = drop pending, 2 = clear
 * pending). Matched panels get 100 added, are erased after ecountmax ticks, then drop and are
 * checked again, so chains can form. phase is 0 for title, 2 for play and 9 for game over.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class panelxCanvas extends GameCanvas implements Runnable {
    private Random r = new Random();
    private int gwid;
    private int ghei;
    private int phase;
    private int phase2;
    private int lastphase2;
    private Font f2;
    private int fw2;
    private int fh2;
    private String nm;
    public boolean running = true;
    private Graphics ggrp;
    int point;

    int messct;
    int messtp;
    int messpa;
    int messpa2;
    int battleend;
    int[] mest, mesc, mesp, mesp2;
    int maxmes, mesnum, messdegmax, messdeg;

    int imgget;
    int csize;

    int panelwid;
    int panelhei;
    int panelxnum;
    int panelynum;
    int panelkind;
    int panelkindmax;
    int panelsx;
    int panelsy;
    /**
     * Indexed [column][row], with row 0 at the bottom and row panelynum drawn above the frame. 0
     * is empty, 1..panelkind is a color, and 100 is added while a panel is matched.
     */
    int[][] panels;
    /**
     * Rebuilt by checkpanel: ykpanels holds horizontal run lengths and ttpanels vertical ones,
     * with 0 for cells outside a run.
     */
    int[][] ykpanels;
    int[][] ttpanels;
    int waitcount;
    int waitmax;
    int csrpos;
    int needl;
    /**
     * Chain multiplier for the score: it rises after each match and drops back to 1 when a check
     * finds nothing.
     */
    int rensa;
    int ecount;
    int ecountmax;
    int inkey;
    int inkeycount;
    int inkeycountmax;
    int keypp;
    int lines,linesup;
    int slines,slinesup;
    int dwflg;

    /**
     * Demo block positions are fixed point, scaled by demorat (1000 = one pixel).
     */
    int[] demox;
    int[] demoy;
    int[] demot;
    int[] demos;
    int demonum,demowid,demohei;
    int demorat;

    int ct;

    Image	imgTT;

    panelxCanvas() {
	super(false);
    }


    public void run() {
        long lastTime = 0;
        ggrp = getGraphics();
        gwid = getWidth();
        ghei = getHeight();
	loadimage();

        
        String platform = System.getProperty("microedition.platform");

        f2 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fh2 = 12;
        fw2 = f2.stringWidth("0");
        
	phase = 0;

	maxmes = 5;
	mesnum = 0;
	mest = new int[maxmes];
	mesc = new int[maxmes];
	mesp = new int[maxmes];
	mesp2 = new int[maxmes];
	messdeg = 5;
	messdegmax = 10;

	csize = 24;

	maxmes = 5;
	mest = new int[maxmes];
	mesc = new int[maxmes];

	panelxnum = 8;
	panelynum = 12;

	// Example: for a 240x320 screen, panelwid = 240/9 = 26 and panelhei = (320-24)/14 = 21, so
	// panelsx = (240-208)/2 = 16 and panelsy = 34+252 = 286, which is the bottom edge of the
	// frame.
	panelwid = gwid/(panelxnum+1);
	panelhei = (ghei-(fh2*2))/(panelynum+2);

	panels = new int[panelxnum][panelynum+1];
	ykpanels = new int[panelxnum][panelynum+1];
	ttpanels = new int[panelxnum][panelynum+1];

	panelsx = (gwid-panelwid*panelxnum)/2;
	panelsy = (ghei-panelhei*panelynum)/2+panelhei*panelynum;

	demonum = 30;
	demox = new int[demonum];
	demoy = new int[demonum];
	demot = new int[demonum];
	demos = new int[demonum];
	demohei = 10;
	demowid = 10;
	demorat = 1000;

	inkey = 0;
	inkeycount = 0;
	inkeycountmax = 10000;

	ecountmax = 5;
	keypp = 0;

	needl = 3;

	ct = 0;

	initdemo();
	initpanel();

        while (true) {
	    calccount();

            paintscr(ggrp);

            // Busy-waits so that each frame starts at least 100 ms after the previous one.
            while (System.currentTimeMillis()<lastTime+100 ) { }
            lastTime = System.currentTimeMillis();
        }


    }



    public void initstart() {
	initpanel();
	csrpos = 0;
	phase = 2;
	dwflg = 0;
	point = 0;
	waitmax = 20;
	waitcount = waitmax;
	panelkind = 4;
	lines = 0;
	linesup = 30;
	slines = 0;
	slinesup = 10;
    }



    public void exitappli() {

    }





    public void initdemo() {
	for (int q=0; q<demonum; q++) {
	    demot[q] = -1;
	}
    }


    /**
     * Starts at most one new block per tick, in the first free slot. Blocks start 10 px above the
     * screen and fall 2..7 px per tick (speed 2000..7999 divided by 1000). A slot is freed once
     * the block passes the bottom.
     */
    public void calcdemo() {
	int bt = 0;
	for (int q=0; q<demonum; q++) {
	    if (demot[q] < 0&&bt==0) {
		demox[q] = getrandom(gwid)-demowid/2;
		demoy[q] = -demorat*demohei;
		demot[q] = getrandom(6);
		demos[q] = demorat*2+getrandom(demorat*6);
		bt++;
	    } else  if (demot[q] >= 0) {
		demoy[q] += demos[q];
		if (demoy[q] > ghei*demorat) {
		    demot[q] = -1;
		}
	    }
	}
    }

 

    public void initpanel() {
	
	for (int y=0; y<=panelynum; y++) {
	    for (int x=0; x<panelxnum; x++) {
		panels[x][y] = 0 ;
	    }
	}
	rensa = 1;
	ecount = 0;
    }


    /**
     * Moves every column up one row and drops the old top row. It then fills row 0 with random
     * kinds 1..panelkind and moves the cursor up so it stays on the same panels. The checkpanel
     * call can end the game.
     */
    public void uppanel() {
	for (int x=0; x<panelxnum; x++) {
	    for (int y=panelynum; y>0; y--) {
		panels[x][y] = panels[x][y-1];
	    }
	}
	for (int x=0; x<panelxnum; x++) {
	    panels[x][0] = getrandom(panelkind)+1;
	}
	if (csrpos < panelynum-1) {
	    csrpos++;
	}
	checkpanel();
    }



    /**
     * Rotates the cursor row by one cell, wrapping around: right when v > 0, else left. Setting
     * dwflg bit 1 makes the next tick run drop and match checks.
     */
    public void slidepanel(int v) {
	if (v > 0) {
	    int nn = panels[panelxnum-1][csrpos];
	    for (int x=panelxnum-2; x>=0; x--) {
		panels[x+1][csrpos] = panels[x][csrpos];
	    }
	    panels[0][csrpos] = nn;
	} else {
	    int nn = panels[0][csrpos];
	    for (int x=0; x<panelxnum-1; x++) {
		panels[x][csrpos] = panels[x+1][csrpos];
	    }
	    panels[panelxnum-1][csrpos] = nn;
	}
	dwflg |= 1;
    }

    /**
     * Finds runs of at least needl equal panels, both vertical (upward from y) and horizontal
     * (rightward from x). It returns the number of runs. Finding any run marks those cells,
     * scores, and starts the erase countdown. Finding none resets the chain and ends the game if
     * the top row holds an unmatched panel.
     */
    public int checkpanel() {
	int attt = 0;
	int ww = 0;

	for (int y=0; y<=panelynum; y++) {
	    for (int x=0; x<panelxnum; x++) {
		ttpanels[x][y] = 0;
		ykpanels[x][y] = 0;
	    }
	}

	for (int y=0; y<=panelynum; y++) {
	    for (int x=0; x<panelxnum; x++) {
		if ( panels[x][y] > 0) {
		    int ct = 0;
		    // A cell already inside a found vertical run is skipped, so the run is counted once,
		    // from its lowest cell.
		    if (ttpanels[x][y] == 0&&y+needl-1<=panelynum) {
			ct = 1;
			for (int w=y+1; w<=panelynum; w++) {
			    if (panels[x][w] == panels[x][y]) {
				ct++;
			    } else {
				break;
			    }

			}
			if (ct >= needl) {
			    for (int w=0; w<ct; w++) {
				ttpanels[x][y+w] = ct;
			    }
			    attt += ct;
			    ww++;
			}
		    }

		    if (ykpanels[x][y] == 0&&x+needl-1<panelxnum) {
			ct = 1;
			for (int w=x+1; w<panelxnum; w++) {
			    if (panels[w][y] == panels[x][y]) {
				ct++;
			    } else {
				break;
			    }

			}
			if (ct >= needl) {
			    for (int w=0; w<ct; w++) {
				ykpanels[x+w][y] = ct;
			    }
			    attt += ct;
			    ww++;
			}
		    }

		}
	    }
	}



	//panel's color -> 100+color
	if (ww > 0) {
	    for (int y=0; y<=panelynum; y++) {
		for (int x=0; x<panelxnum; x++) {
		    if (ttpanels[x][y] > 0||ykpanels[x][y] > 0) {
			panels[x][y] += 100;
		    }
		}
	    }
	    dwflg |= 2;
	    dwflg |= 1;

	    // Example: a 3-panel run as the second link of a chain scores 3*10*2 = 60.
	    point += attt*10*rensa;
	    rensa++;

	    ecount = ecountmax;

	    // Counts runs, not panels. Every 30 runs a new color kind is added (up to 8), and every 10
	    // runs the rise delay waitmax drops by one tick.
	    lines += ww;
	    if (lines >= linesup) {
		lines -= linesup;
		if (panelkind < 8) {
		    panelkind++;
		}
	    }
	    slines += ww;
	    if (slines >= slinesup) {
		slines -= slinesup;
		if (waitmax >= 0) {
		    waitmax--;
		}
	    }
	} else {
	    rensa = 1;
	    dwflg &= ~2;
	    for (int x=0; x<panelxnum; x++) {
		if (panels[x][panelynum] > 0) {
		    if (panels[x][panelynum] < 100) {
			phase = 9;
			pushmess(9,5);
			break;
		    }

		}
	    }

	}

	return ww;
    }



    /**
     * Makes one pass from bottom to top that moves each panel down into an empty cell below it. A
     * floating stack therefore sinks one row per tick. dwflg bit 1 stays set until a pass moves
     * nothing.
     */
    public int checkdrop() {
	int rr = 0;
	for (int y=0; y<panelynum; y++) {
	    for (int x=0; x<panelxnum; x++) {
		if (panels[x][y] <= 0) {
		    if (panels[x][y+1] > 0) {
			panels[x][y] = panels[x][y+1];
			panels[x][y+1] = 0;
			rr++;
		    }
		}
	    }
	}

	if (rr==0) {
	    dwflg &= ~1;
	} else {
	    dwflg |= 1;
	}

	return rr;
    }

 

    /**
     * Returns 0..max-1 by taking the absolute value of the remainder. Example: nextInt() = -7 with
     * max 4 gives -3, which becomes 3.
     */
    public int getrandom(int max) {
	int rr = r.nextInt()%max;
	if (rr<0) rr = -rr;
	return rr;
    }

 

    /**
     * During play, priority goes to the erase countdown, then to pending drops, then to the rise
     * timer, so rows rise only when the board is settled.
     */
    public synchronized void calccount() {
	int rr;
	if (phase == 0) {
	    calcdemo();
	} else if (phase == 2) {
	    if (ecount > 0) {
		ecount--;
		if (ecount <= 0) {
		    dwflg &= ~2;

		    for (int y=0; y<=panelynum; y++) {
			for (int x=0; x<panelxnum; x++) {
			    if (panels[x][y] >= 100) {
				panels[x][y] = 0;
			    }
			}
		    }
		    // Once drops settle without a new match, rensa goes back to 1. While panels are still
		    // falling, rensa is kept so that further matches count as a chain.
		    rr = checkdrop();
		    if (rr == 0) {
			rr = checkpanel();
			if (rr == 0) {
			    rensa = 1;
			}
		    }
		}
	    } else  if ((dwflg & 1) != 0) {
		rr = checkdrop();
		if (rr == 0) {
		    rr = checkpanel();
		}
	    } else {
		waitcount--;
		if (waitcount <= 0) {
		    uppanel();
		    waitcount = waitmax;
		}
		if (keypp > 0) keypp--;
	    }
	} else if (phase == 9) {	//gameover
	    if (messct <= 0) {
		phase = 0;
	    }
	}
    }



    /**
     * Ignored while a drop or clear is pending. DOWN at the lowest row pushes a new row up instead
     * of moving the cursor.
     */
    public void getkeys(int k) {
	int aa;
	if  ((dwflg&3) != 0) { 
	    return;
	}
	aa = getGameAction(k);
	if (aa == UP) {
	    if (csrpos < panelynum-1) {
		csrpos++;
	    }
	} else if (aa == DOWN) {
	    if (csrpos == 0) {
		uppanel();
	    } else {
		csrpos--;
	    }
	} else if (aa==LEFT) {
	    slidepanel(-1);
	} else if (aa==RIGHT) {
	    slidepanel(1);
	}
    }


    /**
     * Synchronized with calccount, so a key press never changes the grid in the middle of a tick.
     * All keys are ignored while a message is shown.
     */
    protected synchronized void keyPressed(int k) {
	int aa;
	
	if (messct > 0) {
	    return;
	}
	aa = getGameAction(k);
	if (phase == 0) {
	    if (aa == FIRE) {
		initstart();
	    }
	} else if (phase == 2) {
	    if (messct > 0) {
		return;
	    }

	    // Keys '1' and '2' change the rise delay directly; any other key goes to cursor handling.
	    if (k=='1') {
		waitmax++;
	    } else if (k=='2') {
		waitmax--;
	    } else {
		keypp++;
		getkeys(k);
	    }
	}
    }



    public void paintscr(Graphics g) {
	int aa;

	if (ggrp == null) return;

	ggrp.setColor(0,0,0);
	ggrp.fillRect(0, 0, gwid, ghei);
	ggrp.setFont(f2);
	ggrp.setColor(255,255,255);

	if (phase == 0) {
	    for (int q=0; q<demonum; q++) {
		if (demot[q] >= 0) {
		    switch (demot[q]) {
		    case 1:
			ggrp.setColor(200,0,0);
			break;
		    case 2:
			ggrp.setColor(0,200,0);
			break;
		    case 3:
			ggrp.setColor(0,0,200);
			break;
		    case 4:
			ggrp.setColor(200,200,0);
			break;
		    case 5:
			ggrp.setColor(200,0,200);
			break;
		    default:
			ggrp.setColor(0,200,200);
			break;
		    }
		    ggrp.fillRect(demox[q], demoy[q]/demorat, demowid, demohei);
		}
	    }

	    ggrp.setColor(255,255,255);

	    ggrp.drawImage(imgTT, (gwid-58)/2,ghei/3, Graphics.BOTTOM|Graphics.LEFT );

	    // ct cycles 0..4, so the prompt shows for 3 frames out of every 5 and blinks.
	    if (ct < 3) {
		cst(ggrp, "PRESS EXEC TO START", ghei-fh2*2);
	    }
	    ct++;
	    if (ct>=5) ct = 0;
	    if (point > 0) {
		cst(ggrp, "SCORE:"+point, ghei/2+fh2*2);
	    }


	} else if (phase >= 2) {
	    

	    for (int x=0; x<panelxnum; x++) {
		for (int y=0; y<=panelynum; y++) {
		    if (panels[x][y] > 0) {
			aa = setpanelcolor(panels[x][y]);
			// A return of 100 means a matched panel after its first frame, which is drawn as an
			// outline.
			if (aa == 100) {
			    ggrp.drawRect(panelsx+panelwid*x,panelsy-panelhei*(y+1), panelwid-1,panelhei-1);
			} else {
			    ggrp.fillRect(panelsx+panelwid*x,panelsy-panelhei*(y+1), panelwid-1,panelhei-1);
			}
		    }
		}
	    }
	    int pw2 = panelwid*panelxnum;
	    int ph2 = panelhei*panelynum;
	    ggrp.setColor(0,0,125);
	    ggrp.drawRect(panelsx,panelsy-ph2,pw2,ph2);


	    ggrp.setColor(255,255,255);
	    ggrp.drawRect(panelsx,panelsy-(csrpos+1)*panelhei,pw2,panelhei);

	    cst(ggrp, "SCORE "+point, ghei-2);
	}

	if (messct > 0) {
	    drawmess(ggrp);
	    messct--;
	    if (messct < 1) {
		if (mesnum > 0) {
		    nextmess();
		}
	    }
	}
	this.flushGraphics();
    }




    /**
     * Sets the ggrp color for a panel value and returns the offset it removed (0, 100 or 200). On
     * the tick a match is found (ecount == ecountmax), a matched panel flashes solid white.
     */
    public int setpanelcolor(int kk) {
	int pa = 0;
	if (kk>=200) {
	    kk -= 200;
	    pa = 200;
	} else if (kk>=100) {
	    if (ecount != ecountmax) {
		kk -= 100;
		pa = 100;
	    } else {
		ggrp.setColor(255,255,255);
		return 0;
	    }
	}

	if (kk==1) {
	    ggrp.setColor(255,0,0);
	} else if (kk==2) {
	    ggrp.setColor(0,0,255);
	} else if (kk==3) {
	    ggrp.setColor(0,255,0);
	} else if (kk==4) {
	    ggrp.setColor(255,255,0);
	} else if (kk==5) {
	    ggrp.setColor(0,255,255);
	} else if (kk==6) {
	    ggrp.setColor(255,0,255);
	} else if (kk==7) {
	    ggrp.setColor(255,125,0);
	} else if (kk==8) {
	    ggrp.setColor(0,125,0);
	} else if (kk==9) {
	    ggrp.setColor(0,0,125);
	} else if (kk==10) {
	    ggrp.setColor(125,0,0);
	} else if (kk==11) {
	    ggrp.setColor(125,125,125);
	} else if (kk==0) {
	    ggrp.setColor(0,0,0);
	}else {
	    ggrp.setColor(255,255,255);
	}

	return pa ;

    }




    public void dwk(Graphics g, int x, int y, int w, int h) {

	g.setColor(0,0,0);
	g.fillRect(x,y,w,h);

	g.setColor(125,125,125);
	g.drawRect(x,y,w-1,h);
    }


    /**
     * Centers the text horizontally, with y as its bottom edge. rst right-aligns the text at x.
     */
    public void cst(Graphics g, String str, int y) {
	g.drawString(str, (gwid-f2.stringWidth(str))/2, y, Graphics.BOTTOM|Graphics.LEFT);
    }
    public void rst(Graphics g, String str, int x, int y) {
	g.drawString(str, x-f2.stringWidth(str), y, Graphics.BOTTOM|Graphics.LEFT);
    }




    /**
     * Draws a band three lines high across the middle of the screen. Only type 9 has text.
     */
    public void drawmess(Graphics g) {
	dwk(g,0,ghei/2-fh2*3/2,gwid,fh2*3);
	g.setColor(255,255,255);
	switch (messtp) {
	case 9:
	    cst(ggrp, "GAME OVER", ghei/2+fh2/2);
	    break;

	default:
	    break;
	}
    }


    public void nextmess() {
	if (mesnum < 1) {
	    return;
	}
	messct = mesc[0];
	messtp = mest[0];
	for (int q=1; q<maxmes; q++) {
	    mesc[q-1] = mesc[q];
	    mest[q-1] = mest[q];
	}
	mesnum--;
    }



    /**
     * delay is given in units of messdeg frames; for example, pushmess(9,5) shows for 25 frames. A
     * message shows at once if none is active. Otherwise it is queued, up to maxmes, and extra
     * ones are dropped.
     */
    public void pushmess(int mm, int delay) {
	delay *= messdeg;
	if (messct < 1) {
	    messtp = mm;
	    messct = delay;
	    return;
	}
	if (mesnum >= maxmes) {
	    return;
	}
	mesc[mesnum] = delay;
	mest[mesnum] = mm;
	mesnum++;
    }


    /**
     * Any exception leaves imgTT null.
     */
    private void loadimage() {

	try { 
	    imgTT = Image.createImage("/title.png");
	} catch(Exception e) {
	}

    }


}
