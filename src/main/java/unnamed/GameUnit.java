/*
 * Keeps every unit in a static id table and a static tile grid, where units sharing a tile form a
 * linked chain headed by the grid cell; addUnit, moveUnit and removeUnit keep the table and the
 * grid in step. updateUnits is the per-tick state machine. It expires status effects, advances
 * tile walks and plans random wanders for non-hero units. It also runs hit, skill, death and
 * attack animations by state code. Stats are base values plus, for team 0 only, bonuses from six
 * equipment slots looked up through the shared Game. initGrid must run before any unit is added
 * and setWorld before any update, because both fill statics that the rest reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.GameCanvas;
import app.sprite.SpriteSheet;
import app.sprite.util.ActionQueue;

/**
 * Runtime representation of a combat unit, including hero (team==0) and enemy (team==1).
 */
public abstract class GameUnit {
	/**
	 * Compared in updateUnits against the time since effectStart; playEffect replaces this 20000
	 * ms default with the behavior's delay.
	 */
	private long cooldownMs = 20000L;	// duration of the current status effect
	boolean flagged;
	/**
	 * Pixels advanced per stepMove call, and camera pixels scrolled per moveByKey or moveAuto
	 * call.
	 */
	int speed = 2;
	int tag;

	// ---- Static unit registry ----
	static Hashtable units;

	/**
	 * One generator shared by the wander rolls of all units.
	 */
	static Random rng = new Random();

	/**
	 * Set by setWorld and read by updates, stat getters and drawing, so it must be set before any
	 * of them runs.
	 */
	private static Game world;

	// ---- Static level grid (mirrors of the TileMap's dims) ----
	private static TileMap lvl;
	/**
	 * Copied from the map in initGrid; the wander and canMoveTo bounds checks read these instead
	 * of the map.
	 */
	private static int mapCols;
	private static int mapRows;
	/**
	 * Indexed [row][col]; each cell holds the head of a chain linked through nextInChain, or null
	 * when the tile is empty.
	 */
	static GameUnit[][] grid;

	String name;                       // unit display name
	/**
	 * Key in the units table; save writes it with writeByte, so only values in -128..127 survive a
	 * save and load.
	 */
	int unitId;                       // unique instance ID
	// --- occupancy/physics fields ---
	int tileX, tileY;                 // tile coordinates
	/**
	 * World pixel position of the tile's top-left corner; stepMove shifts it by speed each call
	 * and draw subtracts the camera position.
	 */
	int pixelX, pixelY;               // pixel position
	int homeX, homeY;                 // spawn tile, centre of the wander area
	/**
	 * Runs from 0 up to TileMap.tileWidth during a step and is reset to 0 when the step ends.
	 */
	int moveProgress;                 // pixels moved during the current tile step
	/**
	 * Codes read by updateUnits: 10 walk step, 30 one-shot then idle loop, 40 looping idle, 45
	 * hold last frame, 50 hit reaction, 60 dead, 70 one-shot then state 0, 80 play then hold as
	 * 81; regenCharge sets 20 when rage fills.
	 */
	byte state;
	/**
	 * Also indexes the idle slots 0..3 of frames, and direction+4 picks the walk slot.
	 */
	int direction;         // 0=up,1=down,2=left,3=right
	byte team;                  // 0=hero, 1=enemy
	// Intrusive singly-linked list for co-located units on same tile
	GameUnit nextInChain;
	/**
	 * Holds Byte entries: a direction 0..3 for each tile step, or -1 followed by a wait count in
	 * ticks.
	 */
	ActionQueue actions = new ActionQueue();
	/**
	 * When the camera cannot scroll, moveByKey and moveAuto add to offsetX on vertical moves and
	 * to offsetY on horizontal ones; resetState sets screenX and screenY to the tile size.
	 */
	int screenX, screenY, offsetY, offsetX;

	// animation sheets of this unit type
	SpriteSheet[] frames;
	/**
	 * Its frameCount bounds frameIndex; selectFrame, setDirection and the play methods swap it.
	 */
	SpriteSheet frame;	// currently shown animation

	/**
	 * Type -1 skips animation setup and is skipped by updateUnits; type -2 never blocks movement
	 * and is never picked as an attack target.
	 */
	byte type;
	/**
	 * Selects the portrait file read by getFaceImage.
	 */
	byte skin;
	/**
	 * Only living non-hero units wander on their own in updateUnits.
	 */
	boolean alive = true;
	byte rank;
	byte tier;
	short baseHp;
	/**
	 * healHp caps it at getMaxHp; at zero or below when a hit reaction ends, the unit moves to
	 * state 60.
	 */
	short curHp;
	short baseAtk;
	/**
	 * boostAtk caps it at getAttack.
	 */
	short curAtk;
	short baseDef;
	short curDef;
	short baseSpeed;
	short curSpeed;
	/**
	 * Starting value for getBonusAtk; applyBonus adds to it.
	 */
	private short itemAtk;
	private short itemDef;
	short baseMagic;
	private short itemHp;
	private short itemSpd;
	short baseAgility;
	/**
	 * load allocates ten slots; 0 marks an empty slot, addItem fills the first empty one and
	 * removeItem shifts later items left.
	 */
	short[] items;

	/**
	 * Set by setEffect; draw drops it 2000 ms after effectStart.
	 */
	private SpriteSheet overlay;
	/**
	 * Sprite of the current status effect; updateUnits clears it together with effectId when the
	 * effect expires.
	 */
	private SpriteSheet spellEffect;
	/**
	 * Set by setOverlay; draw drops it 10000 ms after effectStart.
	 */
	private SpriteSheet hitEffect;
	/**
	 * One timestamp shared by overlay, hitEffect and the status effect, so starting any of them
	 * restarts the others' timers.
	 */
	private long effectStart;
	/**
	 * 0 means no effect; 2 stops rage gain in regenCharge, 5 doubles it and has no sprite.
	 */
	byte effectId;
	boolean enabled = true;
	short exp;
	int pixelOffsetUnused;
	/**
	 * Grows by getMagic per regenCharge call, capped at 800.
	 */
	short rage;

	/**
	 * When set, idle and walk frames use the opposite direction: up and down swap, left and right
	 * swap.
	 */
	boolean mirrored;
	/**
	 * While set, setDirection and startMove show slot 0 instead of a directional frame.
	 */
	static boolean paused;
	/**
	 * Built by updateStatsText for heroes only, as current/max.
	 */
	String hpText;
	String atkText;
	byte frameIndex;
	/**
	 * Set by moveByKey when acting on an enemy on the tile in front.
	 */
	GameUnit target;

	private static int nextSerial = 0;

	/**
	 * Bar lengths in the range 0..60 computed by updateStatsText.
	 */
	short hpPercent;
	short atkPercent;

	/**
	 * Counted down once per updateUnits call before the action queue is read again.
	 */
	private int waitTicks;
	/**
	 * Set by startMove; in state 0 it turns on the slow idle loop.
	 */
	boolean moving;
	/**
	 * When set, the next step uses queuedDir and the walk skips the canMoveTo check.
	 */
	boolean queued;
	int queuedDir;
	/**
	 * Shared by tickAnim, tickSlow and stepMove, so switching between them keeps the same timing.
	 */
	private long lastFrameTime;
	private long lastEffectTime;

	/**
	 * Stored by addFloatTextWithBehavior; when the hit reaction ends, its effectId starts a status
	 * effect through playEffect, which reads delayMs and then clears it.
	 */
	SkillData behavior;
	/**
	 * Set by playHurt so the fail marker starts once during the next hit reaction.
	 */
	private boolean pendingEnd;
	boolean stopped;
	private boolean showEffect;
	/**
	 * Pixels the marker has risen; draw adds 2 on each call.
	 */
	private int shakeOffset;
	boolean shaking;
	private int effectX, effectY;

	/**
	 * FloatText entries drawn and raised by draw until they have risen three tiles.
	 */
	Vector floatTexts = new Vector();

	/**
	 * Drops the sprite references of every registered unit, then the registry and grid, so
	 * initGrid must run again before addUnit; units must not be null when this is called.
	 */
	static void releaseGameUnits(){
		Enumeration en=units.elements();
		while(en.hasMoreElements()){
			GameUnit tmp=(GameUnit)en.nextElement();
			tmp.frame=null;
			if(tmp.frames!=null){
				for(int j=0;j<tmp.frames.length;j++){ tmp.frames[j]=null; }
				tmp.frames=null;
			}
		}
		units = null;
		grid = null;
		// Asks the VM to reclaim the released sheets now.
		System.gc();
	}

	static void setWorld(Game w){ world=w; }

	/**
	 * Replaces the registry and grid with empty ones sized to the map, so units registered before
	 * are forgotten.
	 */
	static void initGrid(TileMap map){
		lvl=map; mapCols=map.columns; mapRows=lvl.rows;
		units=new Hashtable(); grid=new GameUnit[mapRows][mapCols];
	}
	/**
	 * Puts the unit in the table under unitId, replacing any entry with the same id, and appends
	 * it to the tail of the chain on its tile; tileX and tileY must already lie inside the grid.
	 */
	static void addUnit(GameUnit gu){
		units.put(new Integer(gu.unitId),gu);
		int c=gu.tileX,r=gu.tileY;
		if(grid[r][c]!=null){ grid[r][c].appendUnit(gu); }
		else{ grid[r][c]=gu; }
	}
	static GameUnit findUnit(int id){ return (GameUnit)units.get(new Integer(id)); }
	static GameUnit unitAt(int c,int r){ return grid[r][c]; }
	/**
	 * The unit's tile must hold a chain that contains it; the returned head is stored back, so
	 * removing the first unit promotes the next one to the cell.
	 */
	static void removeUnit(GameUnit gu){
		units.remove(new Integer(gu.unitId));
		int c2=gu.tileX,r2=gu.tileY; GameUnit first=grid[r2][c2];
		grid[r2][c2] = first.removeFromChain(first, gu);
	}
	/**
	 * Unknown ids are ignored.
	 */
	static void removeById(int id){ GameUnit u=findUnit(id); if(u!=null){ removeUnit(u); } }
	/**
	 * Unlinks the unit from the chain at its old tile and appends it at the tail of the chain on
	 * the new tile; e.g. moving B from chain A->B->C leaves A->C and adds B after any unit already
	 * there.
	 */
	static void moveUnit(GameUnit gu,int nc,int nr){
		if(gu.tileX==nc&&gu.tileY==nr) return;
		int oc=gu.tileX,or=gu.tileY; GameUnit first=grid[or][oc];
		grid[or][oc] = first.removeFromChain(first, gu);
		// Without clearing the link, the unit would drag its old followers into the new chain.
		gu.nextInChain = null;
		if(grid[nr][nc]!=null) grid[nr][nc].appendUnit(gu);
		else grid[nr][nc]=gu;
		gu.tileX=nc; gu.tileY=nr;
	}
	/**
	 * Called once per tick; walks every registered unit and acts by its state code.
	 */
	static void updateUnits(){
		Enumeration en=units.elements();
		while(en.hasMoreElements()){
			GameUnit gu=(GameUnit)en.nextElement();
			if(gu.type==-1) continue;
			// status effect duration tick
			if(gu.effectId!=0){
				// The effect ends once cooldownMs has passed since effectStart, and its sprite
				// goes with it.
				if(System.currentTimeMillis()-gu.effectStart>=gu.cooldownMs){ gu.effectId=0; gu.spellEffect=null; }
			}
			// A walking unit only advances its step this tick and skips the rest of the state
			// handling.
			if(gu.state==10){ gu.stepMove(); continue; }
			if(gu.state==0){
				wander: {
					// Heroes act here only while queued, while living non-hero units act whenever
					// the world's AI is not paused; any other unit just restarts its idle loop.
					if(!world.aiPaused&&(gu.queued||gu.team!=0&&gu.alive)){
						if(gu.waitTicks>0){ gu.waitTicks--; }
						else if(gu.actions.isEmpty()){ // queue empty -> plan the next moves
							// A queued direction turns the unit and starts its move without
							// planning a wander.
							if(gu.queued){ gu.queued=false; gu.setDirection(gu.queuedDir); gu.startMove(); }
							else {
								gu.startMove();
								if(!world.wanderDisabled){
									// randomized walk within 5 tiles of the home tile
									int d=Math.abs(rng.nextInt()%10);
									if(d<9){
										byte dir=(byte)d;
										while(true){
											// Probes one tile in the rolled direction to check
											// that the first step stays within 5 tiles of home.
											int tx=gu.tileX,ty=gu.tileY; if(dir==0)ty--; else if(dir==1)ty++; else if(dir==2)tx--; else if(dir==3)tx++;
											if(Math.abs(tx-gu.homeX)<=5&&Math.abs(ty-gu.homeY)<=5){
												// Rolls 0..4 tiles for the walk.
												int steps=Math.abs(rng.nextInt()%5);
												tx=gu.tileX; ty=gu.tileY; if(dir==0)ty-=steps; else if(dir==1)ty+=steps; else if(dir==2)tx-=steps; else if(dir==3)tx+=steps;
												// A roll whose end tile leaves the 5 tiles around
												// home or the map rolls the direction again, then
												// the step count; column 0 and row 0 count as
												// outside. A roll of 0 steps queues nothing.
												if(Math.abs(tx-gu.homeX)<=5&&Math.abs(ty-gu.homeY)<=5&&tx>0&&tx<mapCols&&ty>0&&ty<mapRows){
													// One queue entry per tile, each later dequeued as
													// one walk step.
													for(int k=0;k<steps;k++){ gu.actions.enqueue(new Byte(dir)); }
													break wander;
												}
											}
											// Rerolls only the direction, 0..3, for the next
											// probe.
											dir=(byte)Math.abs(rng.nextInt()%4);
										}
									}
									// The -1 marker tells the dequeue branch that the next entry
									// is a wait count, here 100 ticks.
									gu.actions.enqueue(new Byte((byte)-1)); gu.actions.enqueue(new Byte((byte)100)); // stand pause
								}
							}
						} else {
							// One queued action is consumed per tick.
							byte act=((Byte)gu.actions.dequeue()).byteValue();
							if(act!=-1){
								// grid collide check
								if(gu.queued||gu.canMoveTo(act)){ gu.startWalk(act); gu.stepMove(); }
							} else {
								// The wait count is read as a byte, so it can be at most 127
								// ticks.
								gu.waitTicks=((Byte)gu.actions.dequeue()).byteValue();
							}
						}
					} else if(!gu.moving) gu.startMove();
				}
				// tickSlow loops the idle frames every 500 ms.
				if(gu.moving) gu.tickSlow();
			} else if(gu.state==30){
				gu.tickAnim();
				// frameIndex reaching frameCount means the one-shot has played out; playIdle then
				// switches to state 40.
				if(gu.frameIndex==gu.frame.frameCount){ gu.playIdle(); }
			} else if(gu.state==40){ gu.tickSlow();
			} else if(gu.state==45){ // hold on the last frame
				// Once at frameCount-1 it stops advancing and stays in state 45 until another call
				// changes the state.
				if(gu.frameIndex!=gu.frame.frameCount-1) gu.tickAnim();
			} else if(gu.state==50){ // hit reaction; start the shake near the end of the animation
				gu.tickAnim();
				// For heroes with a pending marker it starts five frames before the end; with
				// frameCount 8 it starts at frame 3.
				if(gu.frameIndex==gu.frame.frameCount-5&&gu.pendingEnd&&gu.team==0){ gu.shaking=true; gu.shakeOffset=0; gu.pendingEnd=false; }
				if(gu.frameIndex==gu.frame.frameCount){
					// Any pending marker not yet started begins when the animation ends.
					if(gu.pendingEnd){ gu.shaking=true; gu.shakeOffset=0; gu.pendingEnd=false; }
					if(gu.curHp<=0){ gu.rage=0; gu.state=60; // dead
						// Death uses slot 7 for heroes and slot 3 for other units.
						if(gu.team==0) gu.frame=gu.frames[7]; else gu.frame=gu.frames[3]; gu.frameIndex=0;
					} else { gu.frame=gu.frames[0]; gu.frameIndex=0; gu.state=0; }
					// The status effect carried by the hit starts only if the unit survived.
					if(gu.behavior!=null&&gu.behavior.effectId!=0&&gu.state!=60) gu.playEffect((byte)gu.behavior.effectId);
				}
			} else if(gu.state==70){ gu.tickAnim(); if(gu.frameIndex==gu.frame.frameCount){ gu.frame=gu.frames[0]; gu.state=0; gu.frameIndex=0; }
			} else if(gu.state==80){ gu.tickAnim();
				// State 81 has no branch here, so the unit stays frozen until another call changes
				// its state.
				if(gu.frameIndex==gu.frame.frameCount){ gu.state=81; gu.frameIndex=(byte)(gu.frame.frameCount-1); } // hold the last frame
			}
		}
	}
	/**
	 * Each unit not skipped gains getMagic per call, doubled under effect 5, and reaching 800 caps
	 * rage and sets state 20; e.g. magic 30 under effect 5 gains 60 a call and hits the cap on the
	 * 14th call (840 capped to 800).
	 */
	static void regenCharge(){
		Enumeration en=units.elements();
		while(en.hasMoreElements()){
			GameUnit u=(GameUnit)en.nextElement();
			// Skips dead units, units under effect 2, and units 2 and 3 while world flags 147 and
			// 148 respectively equal 2.
			if(u.unitId==2&&world.flags[147]==2||u.unitId==3&&world.flags[148]==2||(u.state==60||u.effectId==2)) continue;
			short rate=u.getMagic(); if(u.effectId==5) rate=(short)(rate<<1);
			u.rage+=rate;
			if(u.rage>=800){ u.rage=800; u.state=20; } // charge full
		}
	}

	/**
	 * direction is set before readState so the subclass may overwrite it; animations load only
	 * when type is not -1.
	 */
	protected GameUnit(DataInputStream ds,byte team,boolean loadSprite) throws IOException{
		direction=1; this.team=team;
		readState(ds);
		if(type!=-1) initAnimations(loadSprite);
	}
	/**
	 * The spawn tile also becomes the home tile that centres the wander area.
	 */
	protected GameUnit(int spawnUID,String n,byte spe,byte x,byte y,byte rat,byte team,boolean loadSprite){
		unitId=spawnUID; name=n; type=spe; tileX=x; tileY=y; direction=rat; this.team=team;
		homeX=x; homeY=y;
		if(spe!=-1) initAnimations(loadSprite);
	}

	abstract void readState(DataInputStream ds) throws IOException;

	/**
	 * Restarts effectStart, which the other effect timers share.
	 */
	final void setEffect(SpriteSheet sp){ overlay=sp; effectStart=System.currentTimeMillis(); }

	/**
	 * Maps variant types to a base type, then fills the eight frame slots; in most sets one
	 * side-facing slot of each group is a mirrored copy of the other. Type 41 puts one sheet in
	 * every slot and type -2 gets no frames. resetState runs in every case.
	 */
	private void initAnimations(boolean loadSprite){
		// variant types share the sprite set of their base type
        byte baseType=type;
		{switch(type){case 31:case 51:baseType=21;break;case 32:case 52:baseType=22;break;case 33:case 53:baseType=23;break;case 34:case 54:baseType=24;break;case 35:case 55:baseType=25;break;case 36:case 56:baseType=26;break;case 37:case 57:baseType=27;break;case 38:case 58:baseType=28;break;case 39:case 59:baseType=29;break;case 71:case 91:baseType=61;break;case 72:case 92:baseType=62;break;case 73:case 93:baseType=63;break;case 101:case 111:baseType=81;break;case 102:case 112:baseType=82;break;case 103:case 113:baseType=83;break;case 104:case 114:baseType=84;break;case 105:case 115:baseType=85;break;case 106:case 116:baseType=86;break;}}
		// Nothing loads when loadSprite is false or a frame is already set, but resetState still
		// runs.
		if(loadSprite&&frame==null){
			if(baseType==41){
				frames = new SpriteSheet[8];
				SpriteSheet.load("r"+baseType, null, true);
                frames[0] = SpriteSheet.getSheet("r"+baseType+"_"+0, true);
                // All slots share one sheet, so direction and state changes show the same
                // animation.
                frames[1] = frames[0];
                frames[2] = frames[0];
                frames[3] = frames[0];
                frames[4] = frames[0];
                frames[5] = frames[0];
                frames[6] = frames[0];
                frames[7] = frames[0];
			} else if(baseType!=-2){
				if(baseType>=0&&baseType<4){
					Hashtable ats=new Hashtable();
					SpriteSheet.load("r"+baseType,ats,true); frames=new SpriteSheet[8];
					frames[0]=(SpriteSheet)ats.get("r"+baseType+"_"+0); frames[1]=(SpriteSheet)ats.get("r"+baseType+"_"+1);
					// Slot 3 is slot 2 mirrored, and slot 7 below is slot 6 mirrored.
					frames[2]=(SpriteSheet)ats.get("r"+baseType+"_"+2); frames[3]=SpriteSheet.flipped(frames[2],2);
					frames[4]=(SpriteSheet)ats.get("r"+baseType+"_"+4); frames[5]=(SpriteSheet)ats.get("r"+baseType+"_"+5);
					frames[6]=(SpriteSheet)ats.get("r"+baseType+"_"+6); frames[7]=SpriteSheet.flipped(frames[6],2);
					ats.clear();
				} else if((baseType>=22&&baseType<60)&&(baseType!=31&&baseType!=51)){
					SpriteSheet.load("r"+baseType, null, true); frames=new SpriteSheet[8];
				frames[0]=SpriteSheet.getSheet("r"+baseType+"_"+0, false); frames[1]=SpriteSheet.getSheet("r"+baseType+"_"+1, false); frames[2]=SpriteSheet.getSheet("r"+baseType+"_"+2, false);
				frames[3]=SpriteSheet.registerFlipped("r"+baseType+"_"+3, frames[2], 2, false);
				frames[4]=SpriteSheet.getSheet("r"+baseType+"_"+4, false); frames[5]=SpriteSheet.getSheet("r"+baseType+"_"+5, false); frames[6]=SpriteSheet.getSheet("r"+baseType+"_"+6, false);
				frames[7]=SpriteSheet.registerFlipped("r"+baseType+"_"+7, frames[6], 2, false);
				} else if(baseType==21||baseType==31||baseType==51||baseType>=60){
					SpriteSheet.load("r"+baseType, null, false); frames=new SpriteSheet[8];
					frames[0]=SpriteSheet.getSheet("r"+baseType+"_"+0, false); frames[1]=SpriteSheet.getSheet("r"+baseType+"_"+1, false); frames[3]=SpriteSheet.getSheet("r"+baseType+"_"+3, false);
					// Here slot 3 is loaded and slot 2 is its mirror, the reverse of the branch
					// above; slots 7 and 6 follow the same pattern.
					frames[2]=SpriteSheet.registerFlipped("r"+baseType+"_"+2, frames[3], 2, false);
					frames[4]=SpriteSheet.getSheet("r"+baseType+"_"+4, false); frames[5]=SpriteSheet.getSheet("r"+baseType+"_"+5, false); frames[7]=SpriteSheet.getSheet("r"+baseType+"_"+7, false);
					frames[6]=SpriteSheet.registerFlipped("r"+baseType+"_"+6, frames[7], 2, false);
				}
			}
		}
		resetState();
	}

	/**
	 * Switches the current frame to animation slot idx, looking up sheets beyond the
	 * preloaded ones; keeps the previous frame if none is found.
	 */
	final void selectFrame(byte idx){
		// Kept so a failed lookup or an exception restores the frame shown before.
		SpriteSheet prev = frame;
		try{
			byte spe;
			{switch(type){case 31:case 51:spe=21;break;case 32:case 52:spe=22;break;case 33:case 53:spe=23;break;case 34:case 54:spe=24;break;case 35:case 55:spe=25;break;case 36:case 56:spe=26;break;case 37:case 57:spe=27;break;case 38:case 58:spe=28;break;case 39:case 59:spe=29;break;case 71:case 91:spe=61;break;case 72:case 92:spe=62;break;case 73:case 93:spe=63;break;case 101:case 111:spe=81;break;case 102:case 112:spe=82;break;case 103:case 113:spe=83;break;case 104:case 114:spe=84;break;case 105:case 115:spe=85;break;case 106:case 116:spe=86;break;default:spe=type;}}
			// Type -2 keeps its current frame.
			if(spe==-2){ /* type -2 keeps its current frame */ }
			else if(spe>=0&&spe<4){
				// Slots below 4 come from the preloaded table.
				if(idx<4){ frame = frames[idx]; }
				else{
					// Sheets for slot 4 and up are looked up by name on each call; e.g. idx 20
					// shows sheet _9 mirrored.
					Hashtable sprites = SpriteSheet.loadTable("r"+spe);
					// slots above 18 reuse an earlier sheet, mirrored
					if(idx>18){ frame = SpriteSheet.flipped((SpriteSheet)sprites.get("r"+spe+"_"+((byte)(idx-11))), 2); }
					else frame = (SpriteSheet)sprites.get("r"+spe+"_"+idx);
				}
			} else if(spe==41){
				// Type 41 looks up the sheet for the slot directly by name.
				frame = SpriteSheet.getSheet("r41_"+idx, false);
			} else if((spe>=22&&spe<60)&&(spe!=32&&spe!=51)){
				// Only the preloaded table is used here, so an idx outside 0..7 throws and the
				// previous frame is restored.
				frame=frames[idx];
			} else if(spe==21||spe==31||spe==51||spe>=60){
				// Same scheme as the 0..3 branch, but slots above 10 mirror the sheet at idx-11;
				// e.g. idx 14 shows sheet _3 mirrored.
				if(idx<4){ frame=frames[idx]; }
				else{ Hashtable ths=SpriteSheet.loadTable("r"+spe);
					// slots above 10 reuse an earlier sheet, mirrored
					if(idx>10) frame=SpriteSheet.flipped((SpriteSheet)ths.get("r"+spe+"_"+((byte)(idx-11))), 2);
					else frame=(SpriteSheet)ths.get("r"+spe+"_"+idx);
				}
			}
		}catch(Exception e){ frame=null; }
		// fall back to the previous frame
		if(frame==null) frame = prev;
	}

	/**
	 * Rebuilds the eight slots from the raw type without the variant mapping, using the same
	 * layout as the 0..3 branch, and ends in state 0 through resetState.
	 */
	final void reloadAnimations(){
		frames = null; Hashtable ats=new Hashtable(); SpriteSheet.load("r"+type,ats,true);
		frames=new SpriteSheet[8];
		frames[0]=(SpriteSheet)ats.get("r"+type+"_"+0); frames[1]=(SpriteSheet)ats.get("r"+type+"_"+1); frames[2]=(SpriteSheet)ats.get("r"+type+"_"+2); frames[3]=SpriteSheet.flipped(frames[2],2);
		frames[4]=(SpriteSheet)ats.get("r"+type+"_"+4); frames[5]=(SpriteSheet)ats.get("r"+type+"_"+5); frames[6]=(SpriteSheet)ats.get("r"+type+"_"+6); frames[7]=SpriteSheet.flipped(frames[6],2);
		ats.clear(); System.gc(); resetState();
	}

	/**
	 * Loads an alternative frame set: slots 8..15 for heroes, four sheets for other units.
	 */
	final void loadSpriteSet(){
		// A hero of type 51 maps to base 21 and loads sheets r21_8..r21_15 into slots 0..7.
		byte spe;
		switch(type){case 31:case 51:spe=21;break;case 32:case 52:spe=22;break;case 33:case 53:spe=23;break;case 34:case 54:spe=24;break;case 35:case 55:spe=25;break;case 36:case 56:spe=26;break;case 37:case 57:spe=27;break;case 38:case 58:spe=28;break;case 39:case 59:spe=29;break;case 71:case 91:spe=61;break;case 72:case 92:spe=62;break;case 73:case 93:spe=63;break;case 101:case 111:spe=81;break;case 102:case 112:spe=82;break;case 103:case 113:spe=83;break;case 104:case 114:spe=84;break;case 105:case 115:spe=85;break;case 106:case 116:spe=86;break;default:spe=type;}
		if(team==0){
			Hashtable ats=new Hashtable(); SpriteSheet.load("r"+spe, ats, false);
			frames = new SpriteSheet[8];
			// i is the sheet number and j the slot it fills.
			for(int i=8,j=0;i<=15;i++,j++){
				frames[j]=(SpriteSheet)ats.get("r"+spe+"_"+i);
			}
			ats.clear(); System.gc();
		} else {
            // Non-hero units get a four-slot table, so only slots 0..3 exist after this call.
            if (spe == 41) {
                SpriteSheet.load("r"+spe, null, true);
                frames = new SpriteSheet[4];
				frames[0] = SpriteSheet.getSheet("r" + spe + "_" + 1, false);
				frames[1] = SpriteSheet.getSheet("r" + spe + "_" + 2, false);
				frames[2] = SpriteSheet.getSheet("r" + spe + "_" + 3, false);
				frames[3] = SpriteSheet.getSheet("r" + spe + "_" + 4, false);
			} else {
				SpriteSheet.load("r" + spe, null, true);
				frames = new SpriteSheet[4];
                frames[0] = SpriteSheet.getSheet("r" + spe + "_" + 3, false);
                frames[1] = SpriteSheet.getSheet("r" + spe + "_" + 8, false);
                frames[2] = SpriteSheet.getSheet("r" + spe + "_" + 9, false);
                frames[3] = SpriteSheet.getSheet("r" + spe + "_" + 10, false);

			}
		}
	}

	/** Apply stat bonuses, only up to tier 51. */
	final void applyBonus(short[] it){
		// Units above tier 51 gain nothing; it[0] is never read, and curHp is reset to the new
		// maximum.
		if(tier<=51){
			itemAtk+=it[1]; itemDef+=it[2]; itemHp+=it[3]; itemSpd+=it[4]; baseMagic+=it[5];
			baseHp+=it[2]<<3; curHp=getMaxHp(); baseAtk+=it[4]*6; curAtk=getAttack();
			baseDef+=it[1]*3; curDef+=it[2]<<1; baseSpeed+=it[3]*3; curSpeed+=it[4]*6;
		}
	}
	/** Experience needed for next level. */
	final int getXpNeeded(){
		// Tier 10 needs (50+11)*10-6 = 604; tier 38 needs 7632 and tier 39 needs 7632+39 = 7671.
		return tier>38?7632+tier:(5*tier+11)*tier-6;
	}
	/** Reset unit to its standing start pose. */
	private void resetState(){
		// frameIndex 1 is the standing pose; without frames the direction and frame stay unset.
		if(frames!=null){ frame=frames[direction]; setDirection(direction); frameIndex=1; }
		if(frame!=null) updatePixelPos();
		state=0;
		// Also cuts the unit off any chain, so it must be added to the grid again before it is
		// found there.
		screenX=TileMap.tileWidth; screenY=TileMap.tileHeight; nextInChain=null;
	}

	/** Put an item into the first empty slot. */
	final void addItem(short item){ if(item<=0) return; for(int i1=0;i1<items.length;i1++){ if(items[i1]==0){ items[i1]=item; return; } } }

	/** Remove item (shift items remaining up). */
	final void removeItem(short item){
		// Only the first match is removed; e.g. [5,7,9,0] minus 7 becomes [5,9,0,0], and an item
		// not held leaves the array unchanged.
		int i=0;
		for(i=0;i<items.length;i++){
			if(items[i]==item){
				for(int i1=i;i1<items.length-1;i1++){
					items[i1]=items[i1+1];
				}
				items[items.length-1]=0;
				return;
			}
		}
	}

	/** Portrait image for the stats screen. */
	final Image getFaceImage(){ return GameCanvas.loadImage("/face/r"+skin+".png"); }
	/**
	 * Snaps to the tile corner and drops any mid-step offset.
	 */
	final void updatePixelPos(){ pixelX=tileX*TileMap.tileWidth; pixelY=tileY*TileMap.tileHeight; }
	/**
	 * Recurses to the tail, so the new unit ends up after every unit already on the tile.
	 */
	private void appendUnit(GameUnit gu){ if(nextInChain!=null) nextInChain.appendUnit(gu); else nextInChain=gu; }
	/**
	 * Returns the chain's new head; the unit must be in the chain, and its own link is left
	 * unchanged, which moveUnit clears.
	 */
	private GameUnit removeFromChain(GameUnit head,GameUnit unit){
		if(head!=unit){ head.nextInChain=removeFromChain(head.nextInChain,unit); return head; }
		return unit.nextInChain;
	}

	// ---- Movement/animation/state logic ----

	/** Clear charge and return to state 0. */
	final void stopCharging(){ rage=0; state=0; }

	/**
	 * Handle a key: 1=up, 2=down, 4=left, 8=right, 16=act on the unit in front.
	 */
	final void moveByKey(int dir){
		// A hero must already face the key's direction to walk, so its first press only turns it;
		// other units walk at once. The camera follows through centerOn when the new position is
		// inside the map.
		if(dir==1){
			if(team!=0&&canMoveTo(0)||direction==0&&canMoveTo(0)){
				startWalk(0); int ny=world.cameraY-speed;
				// When the camera cannot scroll further, the unit's on-screen offset takes up the
				// movement instead.
				if(lvl.isInsideY(ny)&&offsetX<=0) lvl.centerOn(world.cameraX,ny); else offsetX-=speed;
			} else setDirection(0);
		} else if(dir==2){
			if(team!=0&&canMoveTo(1)||direction==1&&canMoveTo(1)){
				startWalk(1); int ny=world.cameraY+speed;
				if(lvl.isInsideY(ny)&&offsetX>=0) lvl.centerOn(world.cameraX,ny); else offsetX+=speed;
			} else setDirection(1);
		} else if(dir==4){
			if(team!=0&&canMoveTo(2)||direction==2&&canMoveTo(2)){
				startWalk(2); int nx=world.cameraX-speed;
				if(lvl.isInsideX(nx)&&offsetY<=0) lvl.centerOn(nx,world.cameraY); else offsetY-=speed;
			} else setDirection(2);
		} else if(dir==8){
			if(team!=0&&canMoveTo(3)||direction==3&&canMoveTo(3)){
				startWalk(3); int nx=world.cameraX+speed;
				if(lvl.isInsideX(nx)&&offsetY>=0) lvl.centerOn(nx,world.cameraY); else offsetY+=speed;
			} else setDirection(3);
		} else if(dir==16){
			// look for an enemy on the tile in front
			int col=tileX,row=tileY; GameUnit tg=null;
			// The tile in front must lie inside the map; otherwise no chain is read.
			switch(direction){case 0:row--;if(row>=0) tg=grid[row][col]; break;case 1:row++;if(row!=lvl.rows) tg=grid[row][col]; break;case 2:col--;if(col>=0) tg=grid[row][col]; break;case 3:col++;if(col!=lvl.columns) tg=grid[row][col]; break;}
			if(tg!=null){ GameUnit t=null;
				// Picks the first enemy in the chain that is not type -2.
				for(;tg!=null&&t==null;tg=tg.nextInChain){ if(tg.team==1&&tg.type!=-2) t=tg; }
				// The target is cast to Minion, so the enemy found must be one; rule group 1 runs
				// whether or not an enemy was found.
				if(t!=null){ target=t; ((Minion)target).turnTo(direction); Rule.runGroup((byte)1); }
			} else { Rule.runGroup((byte)1); }
			world.controller.requestRepaint();
		}
	}
	/**
	 * Scrolls the camera or the offset as moveByKey does, but without walking or a collision
	 * check.
	 */
	final void moveAuto(){
		if(direction==0){ int ny=world.cameraY-speed; if(lvl.isInsideY(ny)&&offsetX<=0) lvl.centerOn(world.cameraX,ny); else offsetX-=speed; }
		else if(direction==1){ int ny=world.cameraY+speed; if(lvl.isInsideY(ny)&&offsetX>=0) lvl.centerOn(world.cameraX,ny); else offsetX+=speed; }
		else if(direction==2){ int nx=world.cameraX-speed; if(lvl.isInsideX(nx)&&offsetY<=0) lvl.centerOn(nx,world.cameraY); else offsetY-=speed; }
		else if(direction==3){ int nx=world.cameraX+speed; if(lvl.isInsideX(nx)&&offsetY>=0) lvl.centerOn(nx,world.cameraY); else offsetY+=speed; }
	}
	/**
	 * Only heroes get text; with 45 of 90 HP the bar is 60*45*10000/90/10000 = 30.
	 */
	final void updateStatsText(){
		if(team==0){
			short mhp=getMaxHp(), matk=getAttack();
			hpText=curHp+"/"+mhp; atkText=curAtk+"/"+matk;
			hpPercent=(short)(60*curHp*10000/mhp/10000); atkPercent=(short)(60*curAtk*10000/matk/10000); // bar lengths out of 60
		}
	}
	/**
	 * baseHp plus getHpBonus of each of the six equipment slots for heroes; other teams get baseHp
	 * alone.
	 */
	final short getMaxHp(){
		short hp=baseHp;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) hp+=w0.getHpBonus(); if(w1!=null) hp+=w1.getHpBonus(); if(w2!=null) hp+=w2.getHpBonus();
			if(w3!=null) hp+=w3.getHpBonus(); if(w4!=null) hp+=w4.getHpBonus(); if(w5!=null) hp+=w5.getHpBonus(); }
		return hp;
	}
	/**
	 * baseAtk plus the getMpBonus of each equipped slot for heroes.
	 */
	final short getAttack(){
		short atk=baseAtk;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) atk+=w0.getMpBonus(); if(w1!=null) atk+=w1.getMpBonus(); if(w2!=null) atk+=w2.getMpBonus();
			if(w3!=null) atk+=w3.getMpBonus(); if(w4!=null) atk+=w4.getMpBonus(); if(w5!=null) atk+=w5.getMpBonus(); }
		return atk;
	}
	/**
	 * baseDef plus the getAttackBonus of each equipped slot for heroes.
	 */
	final short getDefense(){
		short def=baseDef;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) def+=w0.getAttackBonus(); if(w1!=null) def+=w1.getAttackBonus(); if(w2!=null) def+=w2.getAttackBonus();
			if(w3!=null) def+=w3.getAttackBonus(); if(w4!=null) def+=w4.getAttackBonus(); if(w5!=null) def+=w5.getAttackBonus(); }
		return def;
	}
	/**
	 * baseSpeed plus the getDefenseBonus of each equipped slot for heroes.
	 */
	final short getSpeed(){
		short spd=baseSpeed;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) spd+=w0.getDefenseBonus(); if(w1!=null) spd+=w1.getDefenseBonus(); if(w2!=null) spd+=w2.getDefenseBonus();
			if(w3!=null) spd+=w3.getDefenseBonus(); if(w4!=null) spd+=w4.getDefenseBonus(); if(w5!=null) spd+=w5.getDefenseBonus(); }
		return spd;
	}
	/**
	 * Starts from curDef and adds the getSpeedBonus of each equipped slot for heroes.
	 */
	final short getLuck(){
		short lck=curDef;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) lck+=w0.getSpeedBonus(); if(w1!=null) lck+=w1.getSpeedBonus(); if(w2!=null) lck+=w2.getSpeedBonus();
			if(w3!=null) lck+=w3.getSpeedBonus(); if(w4!=null) lck+=w4.getSpeedBonus(); if(w5!=null) lck+=w5.getSpeedBonus(); }
		return lck;
	}
	/**
	 * Starts from curSpeed and adds the getLuckBonus of each equipped slot for heroes.
	 */
	final short getAgility(){
		short agi=curSpeed;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) agi+=w0.getLuckBonus(); if(w1!=null) agi+=w1.getLuckBonus(); if(w2!=null) agi+=w2.getLuckBonus();
			if(w3!=null) agi+=w3.getLuckBonus(); if(w4!=null) agi+=w4.getLuckBonus(); if(w5!=null) agi+=w5.getLuckBonus(); }
		return agi;
	}
	/**
	 * itemHp plus each equipped item's extraHp for heroes; the next three getters follow the same
	 * pattern for attack, defense and speed.
	 */
	final short getBonusHp(){
		short bhp=itemHp;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) bhp+=w0.extraHp; if(w1!=null) bhp+=w1.extraHp; if(w2!=null) bhp+=w2.extraHp;
			if(w3!=null) bhp+=w3.extraHp; if(w4!=null) bhp+=w4.extraHp; if(w5!=null) bhp+=w5.extraHp; }
		return bhp;
	}
	final short getBonusAtk(){
		short bat=itemAtk;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) bat+=w0.extraAtk; if(w1!=null) bat+=w1.extraAtk; if(w2!=null) bat+=w2.extraAtk;
			if(w3!=null) bat+=w3.extraAtk; if(w4!=null) bat+=w4.extraAtk; if(w5!=null) bat+=w5.extraAtk; }
		return bat;
	}
	final short getBonusDef(){
		short bdf=itemDef;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) bdf+=w0.extraDef; if(w1!=null) bdf+=w1.extraDef; if(w2!=null) bdf+=w2.extraDef;
			if(w3!=null) bdf+=w3.extraDef; if(w4!=null) bdf+=w4.extraDef; if(w5!=null) bdf+=w5.extraDef; }
		return bdf;
	}
	final short getBonusSpd(){
		short bsp=itemSpd;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) bsp+=w0.extraSpd; if(w1!=null) bsp+=w1.extraSpd; if(w2!=null) bsp+=w2.extraSpd;
			if(w3!=null) bsp+=w3.extraSpd; if(w4!=null) bsp+=w4.extraSpd; if(w5!=null) bsp+=w5.extraSpd; }
		return bsp;
	}
	/**
	 * baseMagic plus each equipped item's level for heroes; regenCharge uses this value as the
	 * rage rate.
	 */
	final short getMagic(){
		short mag=baseMagic;
		if(team==0){ Item w0=world.getEquipped(unitId,0), w1=world.getEquipped(unitId,1), w2=world.getEquipped(unitId,2), w3=world.getEquipped(unitId,3), w4=world.getEquipped(unitId,4), w5=world.getEquipped(unitId,5);
			if(w0!=null) mag+=w0.getLevel(); if(w1!=null) mag+=w1.getLevel(); if(w2!=null) mag+=w2.getLevel();
			if(w3!=null) mag+=w3.getLevel(); if(w4!=null) mag+=w4.getLevel(); if(w5!=null) mag+=w5.getLevel(); }
		return mag;
	}

	/**
	 * True when the neighbouring tile lies inside the map, has a tile value of 0 or more, and its
	 * chain is empty or headed by a type -2 unit; only the head of the chain is checked.
	 */
	private boolean canMoveTo(int dir){
		int col=tileX, row=tileY;
		switch(dir){case 0:row--;if(row<0)return false;break;case 1:row++;if(row>=mapRows)return false;break;
			case 2:col--;if(col<0)return false;break;case 3:col++;if(col>=mapCols)return false;break;}
		// walkable terrain, and free or only holding a type -2 unit
		GameUnit u=grid[row][col];
		return TileMap.tiles[row][col]>=0&&(u==null||u.type==-2);
	}

	/**
	 * State 70 plays slot 0 once and then returns to state 0.
	 */
	final void playHit(){ frame=frames[0]; state=70; }

	/**
	 * Does nothing while a step is in progress; otherwise it uses the walk slot direction+4 when
	 * loaded and the idle slot if not. Clearing moving makes state 0 call startMove again after
	 * the step.
	 */
	final void startWalk(int dir){
		if(state==10) return;
		state=10; if(direction!=dir) setDirection(dir);
		if(frames[direction+4]!=null){
			if(mirrored) frame=frames[mirrorDir(direction)+4]; else frame=frames[direction+4];
		} else {
			if(mirrored) frame=frames[mirrorDir(direction)];
			else frame=frames[direction];
		}
		moving=false;
	}
	/**
	 * Swaps up and down and left and right; any other value gives 2.
	 */
	private static int mirrorDir(int d){ if(d==0)return 1; if(d==1)return 0; if(d==2)return 3; return 2; }
	/**
	 * Returns the HP actually gained after the cap; e.g. 80 of 100 healed by 50 ends at 100 and
	 * returns 20. Dead units gain nothing.
	 */
	final int healHp(int amt){
		if(state==60) return 0; // dead
		short before=curHp;
		curHp+=amt; short cap=getMaxHp(); if(curHp>cap) curHp=cap;
		return curHp-before;
	}
	/**
	 * Same as healHp, capped by getAttack.
	 */
	final int boostAtk(int amt){
		if(state==60) return 0;
		short before=curAtk;
		curAtk+=amt; short cap=getAttack(); if(curAtk>cap) curAtk=cap;
		return curAtk-before;
	}

	/** Per-frame move stepping. */
	private void stepMove(){
		moveProgress+=speed;
		// The unit changes grid cells at different moments. Moving up or left, it leaves its tile
		// when the step completes. Moving down or right, it enters the next tile after the first
		// sub-step. Both checks use equality, so TileMap.tileWidth must be a multiple of speed and
		// speed must not change mid-step. With width 16 and speed 2, a step is 8 calls.
		if(direction==0){ pixelY-=speed; if(moveProgress==TileMap.tileWidth) moveUnit(this,tileX,tileY-1); }
		else if(direction==1){ pixelY+=speed; if(moveProgress==speed) moveUnit(this,tileX,tileY+1); }
		else if(direction==2){ pixelX-=speed; if(moveProgress==TileMap.tileWidth) moveUnit(this,tileX-1,tileY); }
		else if(direction==3){ pixelX+=speed; if(moveProgress==speed) moveUnit(this,tileX+1,tileY); }
		// Walk frames advance every 150 ms whatever the step speed.
		long now; if((now=System.currentTimeMillis())-lastFrameTime>=150L){ lastFrameTime=now; frameIndex++; }
		if(frameIndex>=frame.frameCount) frameIndex=0;
		// At the end of a full step the unit returns to state 0 and heroes tell the world they
		// stepped.
		if(moveProgress>=TileMap.tileWidth){ if(this instanceof Hero) world.heroStepped=true; state=0; moveProgress=0; }
	}

	/** Advance animation frame at normal rate, every 150ms. */
	private void tickAnim(){ long now; if((now=System.currentTimeMillis())-lastFrameTime>=150L){ lastFrameTime=now; frameIndex++; } }
	/** Advance spell effect frames. */
	final void tickEffect(SpriteSheet ef){ long now; if((now=System.currentTimeMillis())-lastEffectTime>=300L){ lastEffectTime=now; ef.nextFrame(); } }

	/** Advance a looping animation every 500ms. */
	private void tickSlow(){ long now; if((now=System.currentTimeMillis())-lastFrameTime>=500L){ lastFrameTime=now; if(++frameIndex==frame.frameCount) frameIndex=0; } }

	/**
	 * Without frames nothing changes; while paused only slot 0 shows and direction is left
	 * unchanged.
	 */
	final void setDirection(int dir){
		if(frames==null) return;
		if(paused){ frame=frames[0]; return; }
		direction=dir;
		if(mirrored) frame=frames[mirrorDir(direction)];
		else frame=frames[direction];
		// frameIndex 1 is the standing pose of the new direction.
		frameIndex=1;
	}

	/**
	 * Keeps the current frame and plays it through state 80.
	 */
	final void playAttack(){ state=80; frameIndex=0; }
	/**
	 * Slot 4 plays once, then state 30 hands over to the idle loop.
	 */
	final void playSkill(){ frame=frames[4]; state=30; frameIndex=0; }
	/**
	 * Heroes hit with src 0 hold the last frame of slot 5; other hero hits play slot 3 once, and
	 * other units play slot 1 once.
	 */
	final void playDamaged(byte src){
		if(team==0){
			if(src==0){ frame=frames[5]; state=45; } else { frame=frames[3]; state=30; }
		} else { frame=frames[1]; state=30; }
		frameIndex=0;
	}
	/**
	 * State 40 loops slot 0 through tickSlow.
	 */
	final void playIdle(){
		frame=frames[0]; frameIndex=0; state=40;
	}

	/** Add a rising number above the unit. */
	final void addFloatText(int val,boolean heal){
		// Heal numbers use the primary style and others the secondary; digits are 13 by 13 pixels.
		FloatText ft=new FloatText(); ft.text=val+""; if(heal) ft.style=world.primaryTextStyle; else ft.style=world.secondaryTextStyle;
		ft.digitWidth=13; ft.digitHeight=13;
		floatTexts.addElement(ft);
	}
	/** Play the hit reaction (unless dead), add a rising number and optionally keep the behavior. */
	final void addFloatTextWithBehavior(int val,SkillData actionRef,boolean clearNext){
		// Heroes use slot 6 and other units slot 2; dead units get no animation but still get the
		// number.
		if(state!=60){ if(team==0) frame=frames[6]; else frame=frames[2]; frameIndex=0; state=50; }
		FloatText ft=new FloatText(); ft.text=val+""; ft.style=world.primaryTextStyle; ft.digitWidth=13; ft.digitHeight=13;
		floatTexts.addElement(ft);
		// When clearNext is false the behavior stored earlier is kept.
		if(clearNext) behavior=actionRef;
	}
	/** Hit reaction that shakes the fail marker when it ends. */
	final void playHurt(){
		// Slot 2 is used for every team.
		frame=frames[2]; frameIndex=0; state=50; pendingEnd=true;
	}
	final void resetToIdle(){
		frame=frames[0]; frameIndex=0; state=0;
		stopped=false;
	}
	/** Start status effect spe; every effect but 5 shows its sprite. */
	final void playEffect(byte spe){
		// behavior must be set, since its delay is read; clearing it afterwards makes the effect
		// fire once.
		effectId=spe;
		if(effectId!=5){
			SpriteSheet.load("special_effect", null, false);
			spellEffect=SpriteSheet.getSheet("spe_"+spe, false);
		}
		effectStart=System.currentTimeMillis(); cooldownMs=behavior.delayMs;
		behavior=null;
	}
	/**
	 * While paused it shows slot 0 and forces state 0; otherwise it shows the idle frame for the
	 * direction at the standing pose.
	 */
	final void startMove(){ if(paused){ frame=frames[0]; moving=true; state=0; frameIndex=0; return; } moving=true; if(mirrored) frame=frames[mirrorDir(direction)]; else frame=frames[direction]; frameIndex=1; }

	/**
	 * t is relative to the camera.
	 */
	final void setPixelX(int t){ pixelX=world.cameraX+t; }
	final void setPixelY(int t){ pixelY=world.cameraY+t; }
	final int getCenterX(){ return pixelX+TileMap.halfTileWidth; }
	final int getCenterY(){ return pixelY+TileMap.halfTileWidth; }
	final boolean collidesWith(GameUnit other){
		// True when the other unit's centre lies inside this unit's current frame box, anchored at
		// the tile's centre x and bottom; left and top are inclusive, right and bottom exclusive.
		return frame.getLeft(frameIndex)+pixelX+TileMap.halfTileWidth<=other.getCenterX()&& frame.getRight(frameIndex)+pixelX+TileMap.halfTileWidth>other.getCenterX()&& frame.getTop(frameIndex)+pixelY+TileMap.tileHeight<=other.getCenterY()&& frame.getBottom(frameIndex)+pixelY+TileMap.tileHeight>other.getCenterY();
	}

	/** Save unit state slots */
	final void save(DataOutputStream dos) throws IOException{
		// load must read the same fields in the same order and sizes: bytes for id, type, tier,
		// rank, tile, direction and skin, then one short per item slot.
		dos.writeByte(unitId);
		dos.writeByte(type); dos.writeUTF(name);
		dos.writeByte(tier); dos.writeByte(rank);
		dos.writeShort(baseHp); dos.writeShort(curHp); dos.writeShort(baseAtk); dos.writeShort(curAtk); dos.writeShort(baseDef); dos.writeShort(curDef); dos.writeShort(baseSpeed); dos.writeShort(curSpeed); dos.writeShort(itemAtk); dos.writeShort(itemDef); dos.writeShort(baseMagic); dos.writeShort(itemHp); dos.writeShort(baseAgility);
		dos.writeByte(tileX); dos.writeByte(tileY); dos.writeByte(direction); dos.writeByte(this.skin);
		for(int i1=0;i1<items.length;i1++){ dos.writeShort(this.items[i1]); }
	}

	final void load(DataInputStream ds) throws IOException{
		unitId=ds.readByte(); type=ds.readByte(); name=ds.readUTF();
		tier=ds.readByte(); rank=ds.readByte();
		baseHp=ds.readShort(); curHp=ds.readShort(); baseAtk=ds.readShort(); curAtk=ds.readShort(); baseDef=ds.readShort(); curDef=ds.readShort(); baseSpeed=ds.readShort(); curSpeed=ds.readShort(); itemAtk=ds.readShort(); itemDef=ds.readShort(); baseMagic=ds.readShort(); itemHp=ds.readShort(); baseAgility=ds.readShort();
		tileX=ds.readByte(); tileY=ds.readByte(); direction=ds.readByte(); skin=ds.readByte();
		// The wander area is recentred on the loaded tile.
		homeX=tileX; homeY=tileY;
		// Ten item shorts are read, matching a save made from a ten-slot items array.
		items=new short[10];
		for(int i1=0;i1<items.length;i1++){ items[i1]=ds.readShort(); }
	}

	final void setEffectPos(int x,int y){ effectX=x; effectY=y; }
	/**
	 * draw clears the flag once the world's effect sprite shows its last frame.
	 */
	final void startEffectLoop(){ showEffect=true; }

	/**
	 * Ignored while an overlay is showing; otherwise it restarts the shared effect timer.
	 */
	final void setOverlay(SpriteSheet o){ if(overlay==null){ hitEffect=o; effectStart=System.currentTimeMillis(); } }

	final void clearHitEffect(){ hitEffect=null; effectStart=0L; }

	// ---- Rendering ----

	/** Draw the chained units, this unit, its effects and floating numbers. */
	final void draw(Graphics g){
		// Followers in the chain are drawn first, so units nearer the chain head appear on top.
		if(nextInChain!=null) nextInChain.draw(g);
		int x=pixelX-world.cameraX, y=pixelY-world.cameraY;

		// The frame is anchored at the tile's horizontal centre and bottom edge.
		frame.drawSequence(frameIndex, x+TileMap.halfTileWidth, y+TileMap.tileWidth, g);
		if(showEffect){ world.effectSprite.draw(effectX,effectY,g); if(world.effectSprite.current==world.effectSprite.frameCount-1) showEffect=false; }
		// rising fail marker
		if(shaking){
			// The clip is widened to the whole screen so the marker above the tile is not cut off.
			g.setClip(0,0,world.screenWidth,world.screenHeight);
			if(world.failImage!=null) g.drawImage(world.failImage,x+TileMap.halfTileWidth,y-TileMap.tileHeight-shakeOffset,Graphics.HCENTER|Graphics.TOP);
			else GameCanvas.drawText("失效",x+TileMap.halfTileWidth,y-TileMap.tileHeight-shakeOffset,0xFFFFFF,0,Graphics.HCENTER|Graphics.TOP,g);
			shakeOffset+=2;
			// stop once it has risen two tiles
			if(shakeOffset > (TileMap.tileHeight<<1)){
				shaking=false;
			}
		}
		if(hitEffect!=null){ hitEffect.draw(x+TileMap.halfTileWidth,y-TileMap.tileHeight,g);
			// The frame advances only on draws where the elapsed milliseconds are a multiple of 4,
			// so its rate depends on when draws happen.
			if(System.currentTimeMillis()-effectStart>=10000L) hitEffect=null;
			else if((System.currentTimeMillis()-effectStart)%4L==0L) hitEffect.nextFrame(); }
		// Shifts left by half of 20 minus the tile width, e.g. 2 pixels for 16-pixel tiles, and
		// draws two tiles above the unit.
		if(overlay!=null){ overlay.draw(x-(20-TileMap.tileWidth>>1),y-TileMap.tileHeight-TileMap.tileHeight,g);
			if(System.currentTimeMillis()-effectStart>=2000L) overlay=null; else if((System.currentTimeMillis()-effectStart)%2L==0L) overlay.nextFrame(); }
		// This sprite has no timeout here; updateUnits clears it when the status effect ends.
		if(spellEffect!=null){ spellEffect.draw(x+TileMap.halfTileWidth,y-TileMap.tileHeight-TileMap.overheadOffset,g); if((System.currentTimeMillis()-effectStart)%10L==0L) spellEffect.nextFrame(); }
		// While hidden, numbers neither draw nor rise.
		if(!floatTexts.isEmpty()&&!world.hideFloatTexts){
			for(int i1=0;i1<floatTexts.size();){
				FloatText f=(FloatText)floatTexts.elementAt(i1);
				world.drawNumber(f.text,f.style,x+TileMap.halfTileWidth,y-f.rise,f.digitWidth,f.digitHeight,Graphics.HCENTER|Graphics.TOP);
				f.rise+=2;
				// A number is removed after rising three tiles, e.g. 24 draws for 16-pixel tiles;
				// the index is not advanced after a removal, so the next entry is not skipped.
				if(!(f.rise>=TileMap.tileHeight*3)){
					++i1;
				}
                else{
					floatTexts.removeElementAt(i1);
				}
			}
		}
	}
}
