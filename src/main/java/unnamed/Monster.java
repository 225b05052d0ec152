/*
 * Builds an enemy from the shared enemy table. The constructor copies the record whose first entry
 * matches the id and loads its sprite. applyData then hands the record to the superclass, builds
 * the skill list through onCreate and copies entries into inherited stats. getPrice, rollExp and
 * rollDrops later derive rewards from the same record.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Monster extends GameObject {

	/**
	 * Copy of the matched record: entry 0 is the id, LEVEL_IDX through IMMOBILE_IDX are 1..7, the
	 * skill slots are 8..9, TYPE_IDX is 10, EXP_MIN/MAX are 11..12 and the drop pairs fill 14..23.
	 */
	private int[] data;
	private static int SKILL_SLOT_COUNT = 2, LEVEL_IDX = 0+1,
			HP_IDX = LEVEL_IDX+1,
			ATK_IDX = HP_IDX+1,
			DEF_IDX = ATK_IDX+1,
			SPD_IDX = DEF_IDX+1,
			SPECIAL_IDX = SPD_IDX+1,
			IMMOBILE_IDX = SPECIAL_IDX+1,
			SKILL_SLOTS_IDX = IMMOBILE_IDX+1;
	public static int TYPE_IDX = SKILL_SLOTS_IDX+SKILL_SLOT_COUNT;
	private static int EXP_MIN_IDX = TYPE_IDX+1,
			EXP_MAX_IDX = EXP_MIN_IDX+1,
			WEIGHT_IDX = EXP_MAX_IDX+1,
			DROP_TABLE_IDX = WEIGHT_IDX+1,
			FIELD_COUNT = DROP_TABLE_IDX+10;
	public static int RECORD_LEN = 27;
	/**
	 * Set true only when the record's IMMOBILE_IDX entry is 0; nothing here sets it back to false.
	 */
	public boolean immobile;

	public Monster(int id) {
		// Scans records 27 ints apart, and if several share the id the last one wins; the reads
		// after this loop need at least one match.
		for(int i = 0; i < dream.Game.enemyData.length/RECORD_LEN; i++) {
			if(dream.Game.enemyData[i*RECORD_LEN] == id) {
				this.data = new int[RECORD_LEN];
				for(int offset = 0; offset < RECORD_LEN; offset++) {
					this.data[offset] = dream.Game.enemyData[(i*RECORD_LEN)+offset];
				}
			}
		}
		type = id;
		height = this.data[LEVEL_IDX];
		if(data[SPECIAL_IDX] != 0) {
			this.spriteData = new FrameAnimator(
					new Sprite("/enemy/" + dream.Game.getNpcText(type, this.angle) + ".j10"));
		} else {
			this.spriteData = new FrameAnimator(new Sprite("/enemy/" + dream.Game.getNpcText(type, this.angle) + ".j10"));
		}
		applyData();
	}

	public Monster() {

	}

	private void applyData() {
		super.init(this.data);
		onCreate();
		if(this.data[IMMOBILE_IDX] == 0) {
			this.immobile = true;
		}
		// The HP_IDX entry feeds both exp and gold; type 2 records get minY/maxY of 10/5, and all
		// others get 5/2.
		exp = this.data[HP_IDX];
		gold = exp;
		startY = this.data[ATK_IDX];
		minX = this.data[DEF_IDX];
		maxX = this.data[SPD_IDX];
		minY = (this.data[TYPE_IDX] == 2 ? 10 : 5);
		maxY = (this.data[TYPE_IDX] == 2 ? 5 : 2);
		// enemyDescriptions is laid out in triples: name, then id as text, then a third entry not read
		// here.
		for(int i = 0; i < dream.Game.enemyDescriptions.length/3 ; i++) {
			// parseInt needs every second triple entry to be numeric, and a later matching triple
			// overrides an earlier name.
			if(Integer.parseInt(dream.Game.enemyDescriptions[i*3+1]) == this.type) {
				this.name = dream.Game.enemyDescriptions[i*3];
			}
		}
		if(this.name == null) {
			this.name = "无名怪物";
		}
	}

	public final int getPrice() {
		// The price is twice the level times a per-type factor, e.g. level 5 with type 3 gives
		// 5*30*2 = 300; any type but 1, 2 or 3 gives 0.
		switch(this.data[TYPE_IDX]) {
		case 2:
			return (this.data[LEVEL_IDX]*100)<<1;
		case 3:
			return (this.data[LEVEL_IDX]*30)<<1;
		case 1:
			return (this.data[LEVEL_IDX]*10)<<1;
		}
		return 0;
	}

	public final void stepFrame() {

	}

	public final void paint(Graphics g) {
		spriteData.draw(g, posX, posY);
	}

	public final void update(int modifier) {

	}

	public final int rollExp() {
		// The shift multiplies the random value by four, so a roll of 15 yields 60.
		return Tools.randomRange(this.data[EXP_MIN_IDX], data[EXP_MAX_IDX])<<2;
	}

	public final void onCreate() {
		this.indices = new ObjectList();
		for(int n = 0; n < SKILL_SLOT_COUNT; n++) {
			// Slot values 0, 1 and 177 are skipped; the others become {skillId, 1} pairs in a
			// fresh list.
			if(this.data[SKILL_SLOTS_IDX+n] > 1) {
				if(data[SKILL_SLOTS_IDX+n] != 177) {
					int[] id = new int[2];
					id[0] = data[SKILL_SLOTS_IDX+n];
					id[1] = 1;
					this.indices.add(id);
				}
			}
		}
	}

	public final ObjectList rollDrops(int playerLevel) {
		ObjectList gotDrops = new ObjectList();
		int chanceDivisor = 1;
		// 6..10 = chance halved
		// above 10 = no drops
		if (playerLevel > 5 && playerLevel <= 10) {
			chanceDivisor = 2;
		} else if (playerLevel > 10) {
			return gotDrops;
		}
		// get the actual drops
		int roll;
		for (int i = 0; i<5; i++) { // roll 5 times
			// Five item/chance pairs from DROP_TABLE_IDX; chance c succeeds when a roll in
			// 1..10000 is at most c*400/bonus, e.g. c=5 gives 2000, 20%.
			if ( (roll = Tools.randomRange(1, 10000)) <= (data[DROP_TABLE_IDX+ ( (i<<1)+1) ]*100/chanceDivisor)<<2 ) { // pick one, percentage chance
				if (data[DROP_TABLE_IDX+(i<<1)] == 0) {
					continue;
				}
				int[] itemId = new int[] {data[DROP_TABLE_IDX+ (i<<1) ], 1};
				boolean found = false;
				// Merges repeated item ids into one {itemId, count} entry, so each id appears once
				// in the list.
				for (int y = 0; y < gotDrops.size(); y++) {
					if (((int[])gotDrops.get(y))[0] == itemId[0] ) {
						((int[])gotDrops.get(y))[1]++;
						found = true;
					}
				}
				if (!found) gotDrops.add(itemId);
			}
		}
		return gotDrops;
	}
}
