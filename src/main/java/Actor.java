/*
 * Holds the state of a scene actor in two short arrays, attrs and stats, and builds its behaviour
 * on them: timed buffs, turn-counted stat modifiers, 32-bit flags, gold, floating messages, route
 * playback, stepped movement with collision, and animation stepping. setAttributes must run first,
 * because every other method indexes attrs; it also registers the actor with World and calls the
 * subclass init. updateByState passes the current state in attrs[3] to an onStateN hook, and
 * setAction switches that state. fillAnimState advances the current animation and paint draws it.
 * Subclasses supply buildTable, init, refresh and applyEffect.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	/**
	 * setAction sets this to the new action, and clearPending resets it to -1. prevAction holds
	 * the state that the last setAction replaced.
	 */
	public int actionIndex;
	public int prevAction;
	/**
	 * Layout as used here: [0] class index into World tables, [1] actor id, [2] low 16 flag bits,
	 * [3] current state, [4] side, [6] animation index, [7] sequence within that animation,
	 * [8]/[9] position, [10..13] hit box, [15] facing.
	 */
	public short[] attrs;
	/**
	 * Layout as used here: [0] value scaled by buffs, [1]/[2] health and its maximum, [3]/[4] mana
	 * and its maximum, [12] high 16 flag bits, [13] step length for moveBy, [14]/[15] low and high
	 * halves of gold, [21] name text id.
	 */
	public short[] stats;
	protected short anchorX,anchorY;
	/**
	 * Up to five effects paint at once. addEffect fills the first null slot, and paint nulls a
	 * slot once its effect reports it has finished.
	 */
	public Animation2[] effects = new Animation2[5]; 
	public byte layer;
	/**
	 * Candidate destination from moveBy. It stays set after the call, and stepMove reads it to
	 * snap onto the target.
	 */
	private short savedX,savedY;
	public short stateTime;
	/**
	 * Playback cursor as {frame, tick within frame}. fillAnimState advances it and setAnimation
	 * rewinds it to {0,0}.
	 */
	public short[] animState = new short[2];
	private short moveTargetX , moveTargetY;
	private short moveEndState;
	private int moveSteps;
	/**
	 * Count of actors in a setMoveTarget walk. It goes up when a walk starts and down once when
	 * stepMove ends it, guarded by flag 64.
	 */
	public static byte movingCount;
	public byte phase;
	/**
	 * Every getHitBox call reuses this array, so a returned box is overwritten on the next call.
	 */
	private short[] hitBox = new short[4];
	/**
	 * Floating texts stored as String[2] {text, age}. addMessage appends them; paint ages, draws
	 * and removes them from the head.
	 */
	Vector messages = new Vector();
	public int overlayId = -1;
	private short[] boundsBox = new short[4];
	public boolean highlighted;
	public byte[][] actionFrames;
	public byte[][] actionDurations;
	public short damageRecord;
	public short combo = 0;
	public byte[] scratchBytes;
	public boolean done;
	private boolean busy;
	/**
	 * Quest ids stored as strings. paint drops those whose World.questStates entry reaches 100 and
	 * draws a marker for the rest.
	 */
	Vector queuedIds = new Vector();
	public static final byte[] ACTION_CODES = new byte[]{2,3,4,7,8,9,15};
	/**
	 * Created on the first applyBuff, with one slot per buff id. A slot holds {active, saved
	 * amount, buff id, remaining ticks, type, strength, icon}.
	 */
	private short[][] buffSlots;
	public static boolean[] slotFinished = new boolean[3];
	/**
	 * Entries are short[4] {source, stat index, applied amount, turns left}. changeStat keeps at
	 * most one source-0 entry per stat.
	 */
	private Vector modifiers;
	/**
	 * Selects the route in World.routes for the current scene; a keyframe with flag 8 sets it to
	 * -1. segmentIndex is the keyframe cursor that followRoute keeps between calls.
	 */
	int routeIndex;
	int segmentIndex = 0;
	private short[] overlayAnimState = new short[2];
	/**
	 * Registration and the anchor copy happen before init, so init already sees the actor in World
	 * and its start position in anchorX/anchorY.
	 */
	public final void setAttributes(short[] attr) {
		this.attrs = attr;
		World.registerActor(this);
		this.anchorX = attrs[8];
		this.anchorY = attrs[9];
		this.init();
		
	}
	public final void clearQueue() {
		this.busy = false;
		this.queuedIds.removeAllElements();
	}

	public abstract byte[][] buildTable();
	/**
	 * Fails when any active slot has the same type, which includes this buff's own slot. Type 1
	 * cuts stats[0] by a percentage clamped to 0..100 and saves the part removed: with stats[0]=80
	 * and strength 25, val=75*80/100=60, so stats[0] becomes 60 and 20 is saved. Type 2 saves
	 * stats[0] and zeroes it. Type 0 changes nothing here; tickBuffs applies it.
	 */
	public final boolean applyBuff(int index) {
		if (buffSlots == null) {
			buffSlots = new short[GameData.buffCount][7];
		}
		short buffType = GameData.buffs[index][2];
		for (int i = 0; i < buffSlots.length; i++) {
			if (buffSlots[i][0] == 1 && buffType == buffSlots[i][4]) {
				return false;
			}
		}
		short[] buff = buffSlots[index];
		if (buff[0] == 0) {
			short[] data = GameData.buffs[index];
			buff[2] = (short)index;
			buff[3] = data[3];
			buff[4] = data[2];
			buff[5] = data[1];
			buff[6] = data[0];
			buff[0] = 1;
			switch (buff[4]) {
			case 1: {
				if (buff[5] < 0)
					buff[5] = 0;
				else if (buff[5] > 100)
					buff[5] = 100;

				int val = 100;
				val -= buff[5];
				val = val * this.stats[0] / 100;
				buff[1] = (short)(this.stats[0] - val);
				this.stats[0] = (short)val;
			} break;
			case 2:
				buff[1] = this.stats[0];
				this.stats[0] = 0;
				break;
			}
			return true;
		}
		return false;
	}
	/**
	 * Returns false only when no buff was ever applied; otherwise it returns true even if no slot
	 * was active.
	 */
	public final boolean removeAllBuffs() {
		if (buffSlots == null) {
			return false;
		}
		for (int i = 0; i < buffSlots.length; i++ ) {
			short[] buff = buffSlots[i];
			if (buff[0] == 1) {
				removeBuff(i);
			}
		}
		return true;
	}
	/**
	 * Undoes the buff by its type: type 1 adds the saved amount back, type 2 restores the saved
	 * stats[0], and type 0 only deactivates. Returns false when the slot is already inactive.
	 */
	public final boolean removeBuff(int index) {
		if (buffSlots == null) {
			return false;
		}
		short[] buff = buffSlots[index];
		if (buff[0] == 1) {
			buff[0] = 0;
			switch (buff[4]) {
			case 0:
				break;
			case 1:
				this.stats[0] += buff[1];
				break;
			case 2:
				this.stats[0] = buff[1];
				break;
			}
			return true;
		}
		return false;
	}
	/**
	 * Type 0 deals its strength as damage whenever the remaining count is a multiple of 20,
	 * checked before the decrement. A count of 60 hits at 60, 40 and 20, and the buff is removed
	 * when the count reaches 0.
	 */
	public final void tickBuffs() {
		if (buffSlots == null) {
			return;
		}
		for (int i = 0; i < buffSlots.length; i++ ) {
			short[] buff = buffSlots[i];
			if (buff[0] == 1) {
				switch (buff[4]) {
				case 0:
					if (buff[3] % 20 == 0) {
						this.addHealth(-buff[5]);
						this.addMessage(-buff[5], null);
						// setAction(12) removes all buffs, so any later slots in this loop are
						// already inactive.
						if (this.canAct()) {
							this.setAction((short)12);
						}
					}
					break;
				}
				buff[3]--;
				if (buff[3] <= 0) {
					this.removeBuff(i);
				}
			}
		}
	}
	/** 应用状态属性修改器支持 */
	public final boolean applyStats(int turns, short[] values) {
		// Without a duration, only entry 11 has an effect, and only for a Hero, where it is added
		// to stats[26]. With a duration, each of the twelve entries goes through changeStat as
		// source 0, which skips zero values.
		if (turns <= 0) {
			/* 直接修改 */
			for (short i=0; i<=11; i++) {
				if ( i==11 && this instanceof Hero ) {
					this.stats[26] += values[i];
				}
			}
		} else {
			for (short i=0; i<=11; i++) {
				this.changeStat((short)0, i, values[i], (short)turns, false);
			}
		}
		return true;
	}

	/** 单条状态属性修改支持 */
	public final boolean changeStat(short source, short statsId, short value, short turns, boolean gain) {
		// Current health and mana (1 and 3) are never changed here. stats[0] is left alone while a
		// type-2 buff holds its saved value.
		if (turns <= 0 || value == 0) {
			return false;
		}
		if (statsId == 1 || statsId == 3) {
			return false;
		}
		if (statsId == 0 && buffSlots != null) {
			for (int i = 0; i < buffSlots.length; i++ ) {
				short[] buff = buffSlots[i];
				if (buff[0] == 1 && buff[4] == 2) {
					return false;
				}
			}
		}
		if (this instanceof Hero) {
			if (value < 0) {
				// For a Hero a negative value is a percentage, and the result is a positive gain.
				// For example, -10 on a stat of 50 yields +5. An EnemyUnit instead gets a loss: a
				// percentage when the value is negative, the raw amount negated when it is
				// positive; gain keeps a positive value as a rise (the enemy's own defend).
				value = (short) (-value * stats[statsId] / 100);
			}
		} else if (this instanceof EnemyUnit && !gain) {
			if (value < 0) {
				value = (short) (value * stats[statsId] / 100);
			} else {
				value = (short) (0 - value);
			}
		}
		
		if (modifiers == null)
			modifiers = new Vector();
		/* 检查是否已经存在?存在则修改,不存在则插入 */
		for (int i = 0; i < modifiers.size(); i++) {
			short[] modifier = (short[])modifiers.elementAt(i);
			// Example of the replacement: an old +10 took the stat from 50 to 60; a new -4 first
			// restores 50, then applies and stores the net +6 with fresh turns.
			if (0==modifier[0] && statsId==modifier[1]) {
				/* 存在同样属性的修改器,仅在正负相反时替换 */
				if ( value*modifier[2] < 0) {
					switch(modifier[0]) {
					case 0:
						stats[statsId] -= modifier[2];
						value += modifier[2];
						if (this.stats[statsId]+value < 0) {
							/* 避免连续施加有副作用的负面状态降低属性到负数 */
							value = (short) (0 - this.stats[statsId]);
							this.stats[statsId] = 0;
						} else {
							this.stats[statsId] += value;
						}

						if (statsId == 2 || statsId == 4) {
							this.clampStats();
						}
						break;
					case 1:
						attrs[modifier[1]] += value;
						break;
					}
					modifier[2] = value;
					modifier[3] = turns;
					return true;
				}
				return false;
			}
		}

		// The stored amount is what was actually applied after flooring at zero, so revertModifier
		// restores exactly. For example, a stat of 3 given -5 stores -3.
		if (this.stats[statsId] + value < 0) {
			value = (short) (0 - this.stats[statsId]);
			this.stats[statsId] = 0;
		} else {
			this.stats[statsId] += value;
		}
		// Changing a maximum (2 or 4) clamps current health or mana to the new value.
		if (statsId == 2 || statsId == 4) {
			this.clampStats();
		}
		short[] modifier = new short[4];
		modifier[0] = 0;
		modifier[1] = statsId;
		modifier[2] = value;
		modifier[3] = turns;
		modifiers.addElement(modifier);
		return true;
	}

	/** 恢复所有能力修改器 */
	public final boolean revertModifiers() {
		if (this.modifiers != null) {
			for (int i = modifiers.size()-1; i >= 0; i--) {
				short[] modifier = (short[])modifiers.elementAt(i);
				this.revertModifier( modifier[0], modifier[1]);
			}
			return true;
		}
		return false;
	}
	/**
	 * Subtracts the stored amount, floors the stat at zero and clamps again when a maximum
	 * changed, then removes the entry. Source-1 entries adjust attrs instead of stats. Acts on the
	 * first match found from the end.
	 */
	public final boolean revertModifier(short source, short statsId) {
		if ( this.modifiers != null ) {
			for (int i = modifiers.size()-1; i >= 0; i--) {
				short[] modifier = (short[])modifiers.elementAt(i);
				if (modifier[0] == source && modifier[1] == statsId) {
					switch(modifier[0]) {
					case 0:
						this.stats[modifier[1]] -= modifier[2];
						if (this.stats[modifier[1]] < 0) {
							this.stats[modifier[1]] = 0;
						}
						if ( modifier[1]==2 || modifier[1]==4 ) {
							this.clampStats();
						}
						break;
					case 1:
						attrs[modifier[1]] -= modifier[2];
						break;
					}
					modifiers.removeElementAt(i);
					return true;
				}
			}
		}
		return false;
	}

	/** 能力修改器时间衰减支持 */
	public final void tickModifiers() {
		if (modifiers != null) {
			for (int i = modifiers.size()-1; i >= 0; i--) {
				short[] modifier = (short[])modifiers.elementAt(i);
				modifier[3]--;
				if (modifier[3] <= 0) {
					this.revertModifier(modifier[0], modifier[1]);
				}
			}
		}
	}

	public final void addGold(int value) {
		this.setGold(this.getGold() + value);
	}

	/**
	 * stats[14] is read as unsigned 16 bits. For example, 98304 is stored as stats[15]=1 and
	 * stats[14]=-32768, which reads back as 32768 | 1<<16.
	 */
	public final int getGold() {
		int gold = this.stats[14]<0 ? 0x10000+this.stats[14] : this.stats[14];
		gold |= this.stats[15]<<16;
		return gold;
	}

	/**
	 * Negative totals become 0, so the high half stays within 0..32767 and getGold never sees a
	 * negative high part.
	 */
	public final void setGold(int gold) {
		if (gold < 0) {
			gold = 0;
		}
		this.stats[15] = (short) (gold >> 16);
		this.stats[14] = (short) gold;
	}

	public String getName() {
		return World.getText(stats[21]);
	}

	/**
	 * Bits 0-15 go to attrs[2] and bits 16-31 to stats[12]. If stats does not have more than 12
	 * entries, the high bits are dropped and hasFlag never reports them.
	 */
	public final void setFlags(int flags) {
		attrs[2] |= (short) (flags & 0xFFFF);
		if (this.stats != null && 12<this.stats.length) {
			stats[12] |= (short) ((flags >> 16) & 0xFFFF);
		}
	}
	public final void clearFlags(int flags) {
		attrs[2] &= (short) ~(flags & 0xFFFF);
		if ( this.stats != null && 12<this.stats.length ) {
			stats[12] &= (short) ~((flags >> 16) & 0xFFFF);
		}
	}
	/**
	 * True when any bit of the mask is set, not only when all of them are.
	 */
	public final boolean hasFlag(int flags) {
		int f = 0;
		f |= attrs[2] & 0xFFFF;
		if ( this.stats != null && 12<this.stats.length) {
			f |= (stats[12] << 16) & 0xFFFF0000;
		}
		if ( (f & flags)!=0 ) {
			return true;
		} else {
			return false;
		}
	}
	public final boolean matchesCategory(int flag) {
		byte cat = World.classCategories[this.attrs[0]];
		if ((cat & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Returns null for a negative index, for an entry that is not loaded (after logging the actor
	 * and class ids), and for any exception raised while indexing.
	 */
	public final Animation getAnimation() {
		try {
			short animId = this.attrs[6];		
			if ( animId<0 ) {
				return null;
			}
			Animation anim = World.animations[animId];
			if (anim != null) {
				return anim;
			} else {
				System.out.println(">>ERROR："+"动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set "
						+"\"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n"
						+"\tactorID="+this.attrs[1]+"\n"
						+"\tclassID="+this.attrs[0]);
				return null;
			}
		} catch( Exception ex ) {
			ex.printStackTrace();
			return null;
		}		
	}
	public final short[] getHitBox() {

		hitBox[0] = attrs[10];
		hitBox[1] = attrs[11];
		hitBox[2] = attrs[12];
		hitBox[3] = attrs[13];
		return hitBox;
	}
	// The body box (animation box kind 1) placed at the actor's position.
	private short[] placeBox() {
		// The box from getBox becomes boundsBox and is offset in place. tryNudge also calls this
		// on other actors, which replaces their boundsBox.
		boundsBox = World.animations[this.attrs[6]].getBox((byte) 1, 0, 0);
		GraphicsUtil.offsetRect(boundsBox, this.attrs[8], this.attrs[9]);
		return boundsBox;
	}
	private void shiftBox(int tx, int ty) {
		boundsBox[0] += tx;
		boundsBox[1] += ty;
		boundsBox[2] += tx;
		boundsBox[3] += ty;
	}

	/**
	 * Returns false while the player is locked, when attrs[5] is negative, or when the actor is
	 * done. Otherwise it runs World.checkTalk, clears pending actions and reports whether done is
	 * now set.
	 */
	public final boolean tryStep(boolean bPaintMove) {
		if (World.player.isLocked()) {
			return false;
		}
		if (this.attrs[5] <= -1 || this.done) {
			return false;
		}
		World.checkTalk(this, bPaintMove);
		this.clearPending();
		if (this.done) {
			return true;
		} else {
			return false;
		}
	}

	public final void clearPending() {
		actionIndex = -1;
		prevAction = -1;
	}

	public final void setSide(short side) {
		this.attrs[4] = side;
	}

	/**
	 * States with no hook here, such as 3, 6, 7 and 11, do nothing. The result is always 0.
	 */
	public byte updateByState() {
		switch(this.attrs[3]) {
		case 0:
			this.onState0();
			break;
		case 1:
			this.onState1();
			break;
		case 2:
			this.onState2();
			break;
		case 4:
			this.onState4();
			break;
		case 5:
			this.onState5();
			break;
		case 8:
			this.onState8();
			break;
		case 9:
			this.onState9();
			break;
		case 10:
			this.onState10();
			break;
		case 12:
			this.onState12();
			break;
		}
		return 0;
	}

	public void onState0() {}

	public void onState2() {}

	public void onState1() {}

	public void onState4() {}

	public void onState5() {}

	public void onState8() {}

	public void onState9() {}

	public void onState10() {}

	public void onState12() {}

	/**
	 * Each route keyframe is 9 bytes: key time (2), animation sequence, marker, x (2), y (2) and
	 * flags. The loop moves segmentIndex back or forward until World.keyTime equals a key time,
	 * lies between two, or passes the last key. An exact match applies the keyframe only when
	 * World.tick is a multiple of 3.
	 */
	final void followRoute() {
		byte[] motion = World.routes[World.sceneIndex][routeIndex];
		int keyCount = motion.length / 9;
		while (true) {
			byte curFrameIdx = motion[segmentIndex * 9 + 2];
			byte flags = motion[segmentIndex * 9 + 8];
			if (World.keyTime == World.readShort(motion[segmentIndex * 9],
					motion[segmentIndex * 9 + 1])) {
				if (World.tick % 3 == 0) {
					// Flag bit 2 or 4 clears flags 16 and 8; otherwise flag 16 is set. Bit 1
					// selects facing 1, otherwise 3. Bit 8 ends the route.
					if ((flags & 2) != 2 && (flags & 4) != 4) {
						this.setFlags(16);
					} else {
						this.clearFlags(16);
						this.clearFlags(8);
					}
					if ((flags & 1) == 1) {
						this.setFacing((short) 1);
					} else {
						this.setFacing((short) 3);
					}
					if ((flags & 8) == 8) {
						this.routeIndex = -1;
						return;
					}
					int frameIdx = curFrameIdx & 255;
					this.attrs[8] = World.readShort(
							motion[segmentIndex * 9 + 4],
							motion[segmentIndex * 9 + 4 + 1]);
					this.attrs[9] = World.readShort(
							motion[segmentIndex * 9 + 6],
							motion[segmentIndex * 9 + 6 + 1]);
					byte marker = motion[segmentIndex * 9 + 3];
					boolean hasMarker = marker < 0 ? false : true;
					// Only actors of class type 101 publish the keyframe marker to
					// World.routeMarker; a negative marker is published as -1.
					if (World.classTypes[this.attrs[0]] == 101) {
						if (hasMarker) {
							World.routeMarker = marker;
						} else {
							World.routeMarker = -1;
						}
					}
					this.setAnimation((short) frameIdx);
				}
				break;
			}
			/* 已越过最后一个关键帧,或处于当前与下一个关键帧之间 */
			if (World.keyTime > World.readShort(motion[motion.length
					- 9], motion[motion.length - 9 + 1])
					|| World.keyTime > World.readShort(
							motion[segmentIndex * 9],
							motion[segmentIndex * 9 + 1])
					&& World.keyTime < World.readShort(
							motion[segmentIndex * 9 + 9],
							motion[segmentIndex * 9 + 9 + 1])) {
				break;
			}
			if (World.keyTime < World.readShort(
					motion[segmentIndex * 9],
					motion[segmentIndex * 9 + 1])) {
				segmentIndex--;
				// Before the first keyframe, flag 16 is cleared and the cursor is held at 0.
				if (segmentIndex < 0) {
					this.clearFlags(16);
					segmentIndex = 0;
					return;
				}
				continue;
			}
			if (World.keyTime >= World.readShort(
					motion[segmentIndex * 9 + 9],
					motion[segmentIndex * 9 + 9 + 1])) {
				segmentIndex++;
			}
		}
		// Between keyframes the position is interpolated in a straight line, with key times scaled
		// by 3 to compare with World.tick. Keys 10 and 14 with x from 100 to 140 at tick 36 give
		// duration 12, step 6, and x = 100 + 40*6/12 = 120. The last keyframe is not interpolated.
		if (segmentIndex < keyCount - 1) {
			short prevX = World.readShort(
					motion[segmentIndex * 9 + 4],
					motion[segmentIndex * 9 + 4 + 1]);
			short prevY = World.readShort(
					motion[segmentIndex * 9 + 6],
					motion[segmentIndex * 9 + 6 + 1]);
			short nextX = World.readShort(
					motion[segmentIndex * 9 + 4 + 9],
					motion[segmentIndex * 9 + 4 + 9 + 1]);
			short nextY = World.readShort(
					motion[segmentIndex * 9 + 6 + 9],
					motion[segmentIndex * 9 + 6 + 9 + 1]);
			int duration = (World.readShort(
					motion[segmentIndex * 9 + 9],
					motion[segmentIndex * 9 + 9 + 1]) - World
					.readShort(
							motion[segmentIndex * 9],
							motion[segmentIndex * 9 + 1])) * 3;
			int step = (World.tick - (World.readShort(
					motion[segmentIndex * 9],
					motion[segmentIndex * 9 + 1]) * 3));
			this.attrs[8] = (short) (prevX + (nextX - prevX) * step
					/ duration);
			this.attrs[9] = (short) (prevY + (nextY - prevY) * step
					/ duration);
		}
	}
	/**
	 * Draws the current frame, mirrored when facing is 1. Unless flag 256 is set, it then draws
	 * the floating messages, active buff icons and effects. The overlay icon, quest marker and
	 * highlight shake are drawn in every case.
	 */
	public void paint(Graphics g, int offsetX, int y) {
		Animation anim = this.getAnimation();
		if (anim == null) {
			return;
		}
		anim.drawFrame(g, this.attrs[7],
				this.animState[0], offsetX, y,(this.attrs[15]==1));
		if (!this.hasFlag(256)) {
			boolean removeFirst = false;
			// Each paint adds 1 to a message's age and raises it 4 pixels per age step. A "-" or
			// "*" prefix selects a number image that changes after age 4, "$" selects
			// numberImage4, and any other text is drawn outlined in 0xF0BA09. The number images
			// other than "$" are drawn only in states 6 and 10.
			for (int i = 0; i < this.messages.size(); i++) {
				String[] message = (String[])this.messages.elementAt(i);
				int t = Integer.parseInt(message[1]);
				if (!message[0].startsWith("-")) {
					if (!message[0].startsWith("*")) {
						if (!message[0].startsWith("$")) {
							if (++t > 0) {
								GraphicsUtil.drawOutlinedString(g, message[0],
										offsetX, y - 20 - (t << 2),
										Graphics.HCENTER | Graphics.BOTTOM, 0xF0BA09,
										0);
							}
						} else {
							String str = String.valueOf(message[0]).substring(1,
									String.valueOf(message[0]).length());
							t++;
							int size = str.length();
							// This is half the text width: 3 digits at 12 pixels give 18, so the
							// box starts at offsetX-18 with width 36, centred on the actor.
							int width = size * 12 >> 1;
							int x = offsetX - width;
							int h = 11;
							int yy = y - 25 - (t << 2) - h;
							GraphicsUtil.drawNumberImages(g,
									World.numberImage4, str, new int[] {
											0,
											x, yy, (width << 1), h });
						}
					} else {
						String str = String.valueOf(message[0]).substring(1,
								String.valueOf(message[0]).length());
						t++;
						if (t > 4) {
							int size = str.length();
							int width = size * 25 >> 1;
							int x = offsetX - width;
							int h = 25;
							int yy = y - 25 - (t << 2) - h;
							if ((this.attrs[3] == 10) || (this.attrs[3] == 6)) 
								GraphicsUtil.drawNumberImages(g,
										World.numberImage2, str, new int[] {
												0,
												x, yy, (width << 1), h });
						} else {
							int size = str.length();
							int width = size * 12 >> 1;
							int x = offsetX - width;
							int h = 11;
							int yy = y - 25 - (t << 2) - h;
							if ((this.attrs[3] == 10) || (this.attrs[3] == 6)) 
								GraphicsUtil.drawNumberImages(g,
										World.numberImage1, str, new int[] {
												0,
												x, yy, (width << 1), h });
						}
					}
				} else {
					t++;
					if (t > 4) {
						int size = String.valueOf(message[0]).length();
						int width = size * 12 >> 1;
						int x = offsetX - width;
						int h = 11;
						int yy = y - 25 - (t << 2) - h;
						if ((this.attrs[3] == 10) || (this.attrs[3] == 6)) 
							GraphicsUtil.drawNumberImages(g,
									World.numberImage3, String.valueOf(message[0]), new int[] {
									0,
									x, yy, (width << 1), h });
					} else {
						int size = String.valueOf(message[0]).length();
						int width = size * 15 >> 1;
						int x = offsetX - width;
						int h = 15;
						int yy = y - 25 - (t << 2) - h;
						if ((this.attrs[3] == 10) || (this.attrs[3] == 6)) 
							GraphicsUtil.drawNumberImages(g,
									World.numberImage1, String.valueOf(message[0]), new int[] {
									0,
									x, yy, (width << 1), h });
					}
				}
				// Ages below 12 are stored back. At 12 the head message is removed after the loop,
				// at most one message per paint.
				if (t < 12) {
					message[1] = String.valueOf(t);
					this.messages.setElementAt(message, i);
				} else {
					removeFirst = true;
				}
				// Later messages wait until this one has risen a font height, so they do not
				// overlap. After that point, state 9 drops the head at the end of this paint.
				if ((t << 2) < g.getFont().getHeight()) {
					break;
				}
				if (this.attrs[3] == 9) {
					removeFirst = true;
				}
			}
			if (removeFirst) {
				this.messages.removeElementAt(0);
			}
			/* 循环绘制所有buff状态 */
			if (buffSlots != null) {
				for (int i = 0; i < buffSlots.length; i++) {
					short[] buff = buffSlots[i];
					if (buff[0] == 1) {
						World.drawIcon(g, (byte) 3,
								buff[6], offsetX, y, null);
					}
				}
			}
			/* 绘制所有特效,播放完毕的移除 */
			short facing = this.attrs[4];
			for (int i = 0; i < this.effects.length; i++) {
				if (this.effects[i] != null && this.effects[i].paintEffect(g,offsetX,y,facing)) {
					this.effects[i] = null;
				}
			}
		}
		// The overlay sits 50 pixels above y and clears itself when drawIcon reports its animation
		// has finished.
		int barY = y - 50;
		if (this.overlayId > -1) {
			if (this.overlayAnimState == null)
				this.overlayAnimState = new short[2];
			if (World.drawIcon(g, (byte) 0, this.overlayId, offsetX, barY, this.overlayAnimState))
				this.setOverlay(-1);
		}
		barY -= 5;
		int questId;
		// Walks backwards so removals are safe. The highest remaining quest state picks the icon:
		// 3 for 0, 4 for 1..98, and 5 for 99.
		if (this.queuedIds.size() > 0) {
			short max = -1;
			int remaining = this.queuedIds.size();

			while (--remaining >= 0) {
				questId = Integer.parseInt((String)this.queuedIds.elementAt(remaining));
				short value = World.questStates[questId];
				if (value == 100) {
					this.queuedIds.removeElementAt(remaining);
				} else if (value > max) {
					max = value;
				}
			}
			if (max != -1) {
				if (max == 0) {
					World.drawIcon(g, (byte) 0, 3, offsetX,
							barY, null);						
				} else if (max >= 1 && max < 99) {
					World.drawIcon(g, (byte) 0, 4, offsetX,
							barY, null);
				} else if (max == 99) {
					World.drawIcon(g, (byte) 0, 5, offsetX,
							barY, null);
				}
			}
		}
		// The shake mark is placed relative to the top of the body box: an EnemyUnit uses its own
		// animation, a Hero uses the one in stats[25], and other actors use a fixed 70 below y.
		if (this.highlighted) {
			int anchorPoint = y + 70;
			if (this instanceof EnemyUnit)
			{
				anchorPoint = y + World.animations[this.attrs[6]].getBox((byte)1,0,0)[1] - 20;
			}
			else if (this instanceof Hero)
			{
				anchorPoint = y + World.animations[this.stats[25]].getBox((byte)1,0,0)[1] - 20;				
			}
			Game.paintShake(g, offsetX, anchorPoint - 18);
		}
	}
	/**
	 * The overlay animation restarts only when the id changes, so repeated calls with the same id
	 * do not reset it.
	 */
	public final void setOverlay(int id) {
		if (this.overlayId != id) {
			this.overlayAnimState[0] = 0;
			this.overlayAnimState[1] = 0;
			this.overlayId = id;
		}
	}
	/**
	 * True below 20% of the maximum. A maximum of 150 gives 30, so health 29 is low and 30 is not.
	 */
	public final boolean isLowHealth()
	{
		if ( stats!=null ) {
			if ( stats[1] < (stats[2] * 20 / 100) ) {
				return true;
			}
		}
		return false;
	}
	public abstract void init();
			
	/**
	 * Damage is 80% of (scaled attack minus defence), floored at 0, plus 20% of the scaled attack;
	 * the scale is 90 plus randomInt(20) percent. Attack 100, defence 40 and scale 100 give 48 +
	 * 20 = 68, and defence 150 still yields 20. Flag 2048 or a non-positive attack gives 0. The
	 * returned value is taken before health is clamped.
	 */
	public final int applyHit(int atk, int def) {
		if ( this.hasFlag(2048) ) {
			return 0;
		}
		if (atk <= 0) {
			return 0;
		}
		int valRate = 90 + GraphicsUtil.randomInt(20);
		int addedAtk = (atk * valRate / 100) - def;
		addedAtk = addedAtk * 80 / 100;
		int partByRate = (atk * valRate / 100) * 20 / 100;
		if (addedAtk < 0) {
			addedAtk = 0;
		}
		if (partByRate < 0) {
			partByRate = 0;
		}
		addedAtk += partByRate;
		this.addHealth(-addedAtk);
		return addedAtk;
	}

	/**
	 * Directions 0..3 step stats[13] pixels left, right, up or down when room remains. Direction
	 * -1 only pulls the position back inside the map with an 8-pixel margin. Each axis is tested
	 * alone and applied only if it is free. Returns true only if no axis was blocked.
	 */
	public final boolean moveBy(int direction, int commitPosition, int moveDistance) {
		short startX = this.savedX = this.attrs[8];
		short startY = this.savedY = this.attrs[9];
		// The actor's own layer-2 value is saved and written back at the start cell afterwards,
		// whether or not it moved.
		int savedCellFlag = World.map.getLayerValue((byte) 2,
				startX, startY);
		/* 移动期间暂时清除自身占位 */
		World.map.setFlagAt((byte) 2, startX, startY, (byte) 0);
		switch (direction) {
		case -1:
			this.savedX = (short) this.savedX;
			this.savedY = (short) this.savedY;
			if (this.savedX <= 0) {
				this.savedX = 8;
			} else if (this.savedX >= World.map.getPixelWidth()) {
				this.savedX = (short) (World.map.getPixelWidth() - 8);
			}
			if (this.savedY <= 0) {
				this.savedY = 8;
			} else if (this.savedY >= World.map.getPixelHeight()) {
				this.savedY = (short) (World.map.getPixelHeight() - 8);
			}
			break;
		case 0:
			if (this.savedX > this.stats[13])
				this.savedX -= this.stats[13];
			break;
		case 1:
			if (this.savedX < World.map.getPixelWidth() - this.stats[13])
				this.savedX += this.stats[13];
			break;
		case 2:
			if (this.savedY > this.stats[13])
				this.savedY -= this.stats[13];
			break;
		case 3:
			if (this.savedY < World.map.getPixelHeight() - this.stats[13])
				this.savedY += this.stats[13];
			break;
		default:
			break;
		}

		boolean hBlock = false;
		boolean vBlock = false;
		// Side 100 skips all collision tests.
		if (attrs[4]!=100) {
			if (startX != this.savedX
					&& !(hBlock = World.map.isBlocked(this.savedX, startY))) {
				int moveLong = this.savedX - startX;
				hBlock = this.tryNudge(true, moveLong);
			}
			if (startY != this.savedY
					&& !(vBlock = World.map.isBlocked(startX, this.savedY))) {
				int moveLong = this.savedY - startY;
				vBlock = this.tryNudge(false, moveLong);
			}
		}

		if (!hBlock) {
			this.setPosition(this.savedX, this.attrs[9]);
		}
		if (!vBlock) {
			this.setPosition(this.attrs[8], this.savedY);
		}
		World.map.setFlagAt((byte) 2,
				startX, startY, (byte) savedCellFlag);
		return !hBlock && !vBlock;
	}

	// 移动时尝试碰撞用于 x,y 两个方向
	private boolean tryNudge(boolean horizontal, int moveLong) {
		if (!this.matchesCategory(64)) {
			return false;
		}
		boolean blocked = false;
		this.placeBox();
		this.shiftBox(horizontal ? moveLong : 0, horizontal ? 0 : moveLong);

		boolean bFound = false;
		Actor other = World.player;
		if ( other !=null && other!= this 
				&& other.hasFlag(16) 
				&& (other.matchesCategory(64)) 
				&& GraphicsUtil.rectsIntersect(this.boundsBox, other.placeBox())) {
			bFound = true;
		}

		if (!bFound) {
			for (int i = World.actors.length; --i >= 0;) {
				other = World.actors[i];
				if (other == null || other == this || !other.hasFlag(16)) {
					continue;
				}
				if (!other.matchesCategory(64)) {
					continue;
				}
				if ( GraphicsUtil.rectsIntersect(this.boundsBox, other.placeBox())) {
					bFound = true;
					break;
				}
			}
		}
		if (bFound) {
			blocked = true;
			this.shiftBox(horizontal ? -moveLong : 0, horizontal ? 0 : -moveLong);
		}
		return blocked;
	}

	/**
	 * A null text shows -value, so addMessage(-15, null) shows "15". When other messages are
	 * queued, the new one starts at age -LINE_GAP, which delays it.
	 */
	public final void addMessage(int value, String text) {
		if (text == null)
			text = String.valueOf(-value);
		int t = 0;
		int len = messages.size();
		if (len > 0) {
			Integer.parseInt((((String[]) messages.elementAt(len - 1))[1]));
			// 已有信息时新信息从固定偏移开始
			t = 0 - UiConstants.LINE_GAP;
		}
		/* 插入一行头部信息 */
		String[] message = new String[2];
		message[0] = text;
		message[1] = String.valueOf(t);
		this.messages.addElement(message);
	}

	/**
	 * Every health change goes through clampStats; addMana does the same for mana.
	 */
	public final void addHealth(int value) {
		this.stats[1] += value;
		this.clampStats();
	}

	public final void addMana(int value) {
		this.stats[3] += value;
		this.clampStats();
	}

	/**
	 * Keeps health within 0..stats[2] and mana within 0..stats[4], correcting both negative and
	 * over-maximum values.
	 */
	public final void clampStats() {
		if (this.stats[1] < 0) {
			this.stats[1] = 0;
		} else if (this.stats[1] > this.stats[2]) {
			this.stats[1] = this.stats[2];
		}
		if (this.stats[3] < 0) {
			this.stats[3] = 0;
		} else if (this.stats[3] > this.stats[4]) {
			this.stats[3] = this.stats[4];
		}
	}

	/**
	 * Sets flags 8 and 16, clears 128, 256 and 512, sets health and mana to 10, and strips buffs,
	 * modifiers and messages. It then sets phase 12 and action 9 and shows a message.
	 */
	public final void revive() {
		this.setFlags(8);
		this.setFlags(16);
		this.clearFlags(512);
		this.clearFlags(256);
		this.clearFlags(128);
		this.stats[1] = 10;
		this.stats[3] = 10;
		this.removeAllBuffs();
		this.revertModifiers();
		this.messages.removeAllElements();
		this.phase = 12;
		this.setAction((short) 9);
		this.addMessage(0, "复活");
	}
	
	/**
	 * Same reset as revive, but with action 6, no phase change and no message.
	 */
	public final void respawn() {
		this.setFlags(8);
		this.setFlags(16);
		this.clearFlags(512);
		this.clearFlags(256);
		this.clearFlags(128);
		this.stats[1] = 10;
		this.stats[3] = 10;
		this.removeAllBuffs();
		this.revertModifiers();
		this.messages.removeAllElements();
		this.setAction((short) 6);
	}

	/**
	 * Same reset again, but health and mana are filled to their maxima and the action is left
	 * unchanged.
	 */
	public final void resetFull() {
		this.setFlags(8);
		this.setFlags(16);
		this.clearFlags(512);
		this.clearFlags(256);
		this.clearFlags(128);
		this.stats[1] = this.stats[2];
		this.stats[3] = this.stats[4];
		this.removeAllBuffs();
		this.revertModifiers();
		this.messages.removeAllElements();
	}

	public final void applyDelta(short[] deltaStats, boolean restoring,
			boolean showMsg, boolean bIsPercent) {
		boolean bHFull = false;
		boolean bMFull = false;
		int valHP = 0;
		int valMP = 0;
		// Percentage example: maximum health 200 and deltaStats[1]=-50 give 200*50/100=100, which
		// is added when restoring and subtracted otherwise. A raw -30 without bIsPercent is
		// subtracted either way.
		if (deltaStats[1] < 0) {
			if (bIsPercent) {
				valHP = (0 - this.stats[2])
						* deltaStats[1]
						/ 100;
			} else {
				valHP = deltaStats[1];
			}
		} else if (deltaStats[1] == 0x7fff) {
			valHP = this.stats[2];
			bHFull = true;
		} else if (deltaStats[1] > 0) {
			valHP = deltaStats[1];
		}
		// HP is negated unless restoring is set; only a negative HP delta without bIsPercent is
		// a raw loss either way. MP below is negated whenever restoring is false. Other negative
		// deltas are percentages of the maximum, and 0x7fff means fill completely.
		valHP = bIsPercent || deltaStats[1] >= 0 ? (restoring ? valHP : -valHP) : valHP;
		this.addHealth(valHP);
		if (deltaStats[3] < 0) {
			valMP = (0 - this.stats[4])
					* deltaStats[3]
					/ 100;
		} else if (deltaStats[3] == 0x7fff) {
			valMP = this.stats[4];
			bMFull = true;
		} else if (deltaStats[3] > 0) {
			valMP = deltaStats[3];
		}
		valMP = restoring ? valMP : -valMP;
		this.addMana(valMP);
		// The message reports both deltas, or gives a single fill-or-empty text when both values
		// were 0x7fff.
		if (showMsg) {
			String text = null;
			if (bHFull && bMFull) {
				text = "血气" + (restoring ? "补满" : "清空");
			} else {
				String opt = "加";
				if (!restoring) {
					opt = "减";
				}
				if (bHFull) {
					text = "血" + opt + "满";
				} else {
					text = "血" + opt + valHP;
				}
				if (bMFull) {
					text += "气" + opt + "满";
				} else {
					text += "气" + opt + valMP;
				}
			}
			addMessage(0, text);
		}
	}

	/**
	 * Returns false while health is positive and neither flag 512 nor flag 256 is set. Zero health
	 * or either flag makes it true.
	 */
	public final boolean canAct() {
		if( this.stats[1]>0 
			&& !this.hasFlag(512) 
			&& !this.hasFlag(256) ) {
			return false;
		} else {
			return true;
		}
		
	}

	/**
	 * refresh runs with the new state already in attrs[3]. Entering state 12 then sets flag 512
	 * and drops all buffs and modifiers.
	 */
	public void setAction(short action) {
		this.actionIndex = action;
		this.prevAction = this.attrs[3];
		this.attrs[3] = action;
		this.stateTime = 0;
		this.refresh();
		if (this.attrs[3] == 12) {
			this.setFlags(512);
			this.removeAllBuffs();
			this.revertModifiers();
		}
	}

	public final void setFacing(short facing) {
		if (this.attrs[15] != facing) {
			this.attrs[15] = facing;
			this.refresh();
		}
	}

	public abstract void refresh();

	public abstract void applyEffect(int val, boolean isCrit);

	/**
	 * Clearing flag 128 lets fillAnimState advance again after resetAnimRange froze the animation.
	 */
	public final void setAnimation(short id) {
		if (this.hasFlag(128))
			this.clearFlags(128);
		this.attrs[7] = id;
		this.animState[1] = 0;
		this.animState[0] = 0;
	}

	/**
	 * Also true right after setAnimation, because the cursor then starts at {0,0}.
	 */
	public final boolean isAnimDone() {
		if (this.animState[0] == 0
				&& this.animState[1] == 0) {
			return true;
		}
		return false;
	}

	public final void setPosition(short x, short y) {
		this.attrs[8] = x;
		this.attrs[9] = y;
	}

	/**
	 * Moves to the last tick of the last frame and sets flag 128 so fillAnimState stops advancing.
	 * Four frames with a last duration of 3 give {3, 2}.
	 */
	public final void resetAnimRange(boolean flag) {
		Animation anim = this.getAnimation();
		int frameIdx = anim.getFrameCount(this.attrs[7]);
		short lastTick = (short) (anim
				.getFrameDuration(
						this.attrs[7],
						frameIdx - 1) - 1);
		frameIdx--;
		this.animState[0] = (short) frameIdx;
		this.animState[1] = lastTick;
		this.setFlags(128);
	}

	/**
	 * Skips category-16 actors, frozen actors (flag 128), negative ids and animations that are not
	 * loaded.
	 */
	public final void fillAnimState() {
		if (this.matchesCategory(16)) {
			return;
		}
		if (this.hasFlag(128)) {
			return;
		}
		short animId = this.attrs[6];
		short spriteId = this.attrs[7];
		if (animId < 0 || spriteId < 0) {
			return;
		}
		Animation anim = World.animations[animId];
		if (anim == null) {
			return;
		}
		anim.advance(spriteId,this.animState);
	}

	/**
	 * Angles 32..96 give 3, 97..160 give 0, 161..223 give 2, and all others give 1; these are the
	 * same codes moveBy takes.
	 */
	public final short directionTo(Actor other) {
		int distX = other.attrs[8]	- this.attrs[8];
		int distY = other.attrs[9]	- this.attrs[9];
		int angle = GraphicsUtil.atan2Angle(distX, distY);
		boolean bIsRight = (32 <= angle && angle <= 96);
		boolean bIsLeft = (96 < angle
				&& angle <= 160);
		boolean bIsTop = (160 < angle && angle < 224);
		short facing = 1;
		if (bIsRight) {
			facing = 3;
		} else if (bIsLeft) {
			facing = 0;
		} else if (bIsTop) {
			facing = 2;
		}
		return facing;
	}

	/**
	 * Swaps 0 with 1 and 2 with 3; any other facing yields -1.
	 */
	public final byte oppositeDirection() {
		switch (this.attrs[15]) {
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			return 3;
		case 3:
			return 2;
		}
		return -1;
	}

	/**
	 * True only on the first tick of a frame that carries an event, so it fires once each time the
	 * frame is entered. hasFrameFlag and frameEquals apply the same rule to the frame flag.
	 */
	public final boolean checkFrameEvent() {
		boolean flag = World.animations[this.attrs[6]].hasEvent(
				this.attrs[7],
				this.animState[0]);
		if (this.animState[1] == 0 && flag) {
			return true;
		}
		return false;
	}

	public final int getFrameSpan() {
		return World.animations[this.attrs[6]].getFrameSpan(
				this.attrs[7],
				this.animState[0]);
	}

	public final boolean hasFrameFlag() {
		int value = World.animations[this.attrs[6]].getFrameFlag(
				this.attrs[7],
				this.animState[0]);
		if (this.animState[1] == 0 && value != 0) {
			return true;
		}
		return false;
	}

	public final boolean frameEquals(int match) {
		int value = World.animations[this.attrs[6]].getFrameFlag(
				this.attrs[7],
				this.animState[0]);
		if (this.animState[1] == 0 && value == match) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a walk in action 4 and sets flag 64, which stepMove uses to decrement movingCount
	 * exactly once.
	 */
	public final void setMoveTarget(int x, int y, int endState, boolean bFollow) {
		this.moveTargetX = (short) x;
		this.moveTargetY = (short) y;
		this.moveEndState = (short) endState;
		this.moveSteps = 0;
		this.setAction((short) 4);
		this.setFlags(64);
		movingCount++;
	}

	/**
	 * Closes the x gap first, then y. A step past the target snaps onto it: from x 100 with target
	 * 110 and step 8, the actor reaches 108, then the next step to 116 snaps to 110. The walk ends
	 * on arrival or after 4 blocked steps, returning to action 0 and the stored end facing.
	 */
	public final void stepMove() {
		int dir = 1;
		if (this.attrs[8] < this.moveTargetX) {
			dir = 1;
		} else if (this.attrs[8] > this.moveTargetX) {
			dir = 0;
		} else if (this.attrs[9] < this.moveTargetY) {
			dir = 3;
		} else if (this.attrs[9] > this.moveTargetY) {
			dir = 2;
		}
		if (dir != this.attrs[15])
			this.setFacing((short) dir);
		if (!this.moveBy(this.attrs[15], 0, 0))
			this.moveSteps++;
		switch (this.attrs[15]) {
		case 0:
			if (this.savedX < this.moveTargetX) {
				this.attrs[8] = this.moveTargetX;
			}
			break;
		case 1:
			if (this.savedX > this.moveTargetX) {
				this.attrs[8] = this.moveTargetX;
			}
			break;
		case 2:
			if (this.savedY < this.moveTargetY) {
				this.attrs[9] = this.moveTargetY;
			}
			break;
		case 3:
			if (this.savedY > this.moveTargetY) {
				this.attrs[9] = this.moveTargetY;
			}
			break;
		}
		if (moveSteps >= 4 || (this.attrs[8] == moveTargetX && this.attrs[9] == moveTargetY)) {
			this.setAction((short) 0);
			this.setFacing(this.moveEndState);
			if (this.hasFlag(64)) {
				this.clearFlags(64);
				movingCount--;
			}
		}

	}

	/**
	 * Returns null when all five slots are occupied.
	 */
	public final Animation2 addEffect(short idIdx, short idType, int length,
			int transparent, int color, int total, boolean repeat, byte align,
			int ref) {

		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i] == null) {
				this.effects[i] = new Animation2(idIdx, idType, length,
						transparent, 0, 0,
						false, 1, ref, this);
				return this.effects[i];
			}
		}
		return null;
	}
	public final void clearEffects() {
		for (int i = this.effects.length-1; i >= 0; i--) {
			this.effects[i] = null;
		}
	}
	/**
	 * Returns box kind 2 of the given frame, offset by x and y.
	 */
	public final static short[] getFrameOffset(short animId, short frameIdx,
			short nIndex, int x, int y) {

		Animation anim = World.animations[animId];
		short[] offsets = anim.getBox((byte) 2, frameIdx,
				0);
		GraphicsUtil.offsetRect(offsets, x, y);
		return offsets;
	}
}
