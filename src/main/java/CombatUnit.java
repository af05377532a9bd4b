/*
 * Simulates one map unit that walks, fights, gathers resources, regenerates, dies and is saved or
 * restored. The game calls update once per tick, and it dispatches on state: 0 idle, 1 walking, 2
 * acting, 3 dead. Orders enter through requestMove or setTarget, which call moveTo. buildPath
 * splits the trip into waypoints in pathQueue, advancePath asks the map for a tile path to the
 * next waypoint, and update walks that path tile by tile until the queue is empty and halt runs.
 * Units share cell reservations in GameScreen layer 0, which each unit tracks through lastCell,
 * and GameScreen counters that create, die and remove keep in step. initFrames must run before a
 * highlighted unit is drawn, and create must run before placeAt.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends MapObject, which supplies the shared fields used here, such as tileX, posX, state,
 * target, targetTile, health and the timers.
 */
final class CombatUnit extends MapObject
{
	// -----------------------------------------------------------------------------
	// Attributes
	// -----------------------------------------------------------------------------
	

	private UnitSprite sprite;
	
	/**
	 * Per-tick movement added to the position by moveBy. headTowards sets it and halt zeroes it,
	 * and its sign tells the arrival test in update which side of the tile center counts as
	 * reached.
	 */
	private int offsetX;
	private int offsetY;
	
	public boolean done;
	
	/**
	 * Flat tile path to the current waypoint as x,y pairs; pathIndex counts pairs, not array
	 * slots.
	 */
	private int[] path;
	private int pathIndex;
	/**
	 * Index into the idle, move and attack animation tables; new units face 2.
	 */
	private int direction;
	/**
	 * Tile the unit is currently walking toward.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Last tile of the current path, which is the current waypoint; update replans toward it when
	 * the path is blocked.
	 */
	private int goalX;
	private int goalY;
	/**
	 * Waypoints as int[2] tile pairs, filled by buildPath and consumed from the front by
	 * advancePath.
	 */
	private Vector pathQueue = new Vector();
	
	/**
	 * Resource type being gathered, or -1. setTarget sets it for resources, and seekTarget uses it
	 * to find more of the same type once the current one is gone.
	 */
	public int targetId;
	/**
	 * Set by a forced move onto an empty tile and cleared when halt runs.
	 */
	private boolean waiting;
	
	/**
	 * grouped stops joinGroup from visiting a unit twice during one grouping pass.
	 */
	public boolean selected, grouped;
		
	/**
	 * Tile this unit holds reserved in layer 0, or {-1,-1} when it holds none.
	 */
	public int[] lastCell = new int[2];
	
    /**
     * Two highlight frames: frame 1 is drawn for type 8 and frame 0 for every other type.
     */
    private static Sprite[] markers = new Sprite[2];
    
	
	// -----------------------------------------------------------------------------
	// Static methods
	// -----------------------------------------------------------------------------
	
	public static void unloadSprites(int faction, int type)
	{
		// A sprite id of -1 means this faction has no graphics for the type, so there is nothing
		// to unload.
		if (GameData.spriteIds[faction][type] != -1)
		{
			Grid.unload(GameData.spriteIds[faction][type], 0);
		}
	}
	
	public static void unloadType(int type)
	{
		// Unloads the type for every faction row in spriteIds.
		for (int faction = 0; faction < GameData.spriteIds.length; faction++)
		{
			unloadSprites(faction, type);
		}
	}
	
    public static void initFrames()
    {
    	// Splits one sprite into the two marker frames that draw uses.
    	markers = MathUtil.splitSprite(new Sprite(Strings.getBytes(570884360)), 2);
    }
    
    public static void clearStatics()
    {
    }
	
	public CombatUnit()
	{
		// Sets defaults only; create fills in type, owner, sprite and health.
		super(1);
		direction = 2;
		faction = 0;
		size = 1;
		done = false;
	}
	
	/**
	 * Returns null, creating and counting nothing, when the player's faction has no sprite for the
	 * type. Otherwise it builds an unplaced unit (tile -1,-1) and bumps the owner's unit and
	 * active counts, plus per-type and trained statistics for player 0.
	 */
	public static CombatUnit create(int type, int player)
	{
		CombatUnit n;
		
		int faction = GameScreen.factionOf(player);
		if (GameData.spriteIds[faction][type] == -1) return null;
				
		n = new CombatUnit();
		n.type = type;
		n.owner = player;
		n.faction = faction;
		n.sprite = new UnitSprite(GameData.spriteIds[n.faction][type], 0);
		n.tileX = -1;
		n.tileY = -1;
		n.direction = 2;
		n.setState(0);
		n.clearTarget();
		n.targetId = -1;
		n.lastCell[1] = n.lastCell[0] = -1;
		// Runs last because getFullHealth depends on owner and type, both set above.
		n.health = n.getFullHealth();
		
		GameScreen.unitCount[n.owner]++;
		GameScreen.activeUnits[n.owner]++;
		
		if (n.owner == 0)
		{
			GameScreen.unitsByType[n.type]++;
			GameScreen.unitsTrained++;
		}
				
		return n;
	}	
		
	public final void placeAt(int destX, int destY)
	{
		// For player 0, vision is removed around the old tile (skipped on first placement, when
		// tileX is -1) and then added around the new one.
		if (isOwnedBy(0))
		{
			if (tileX != -1) GameScreen.updateVisibility(tileX, tileY, getSight(), false);
			setTile(destX, destY);
			GameScreen.updateVisibility(destX, destY, getSight(), true);
		}
		else
			setTile(destX, destY);			
		
		// 6144 is 24 << 8, half of a 48-pixel tile in the 8-bit fixed-point units that buildPath
		// also uses.
		moveBy(6144, 6144);
		
		// The previously reserved cell is always released first. A new reservation is made only if
		// this tile is not already held by another unit, and not for a walking unit (a loaded one).
		GameScreen.setReserved(0, lastCell[0], lastCell[1], false);
		
		if (state != 1 && !needsMove())
		{
			lastCell[0] = destX;
			lastCell[1] = destY;
			GameScreen.setReserved(0, destX, destY, true);
		}
		else
		{
			lastCell[0] = lastCell[1] = -1;
		}
	}
				
	public final void draw(Graphics g)
	{
		// Nothing is drawn, not even the marker, on a tile the player cannot see.
		if (GameScreen.isVisible(tileX, tileY))
		{
	        int marker = 0;
	        
			if (type == 8)
				marker = 1;
	            
			if (highlighted) markers[marker].draw(g, screenPos[0], screenPos[1], Graphics.HCENTER | Graphics.VCENTER, 0);
	        
			if (sprite != null) sprite.draw(g, screenPos[0], screenPos[1]);
	        
	        drawOverlay(g);
		}
    }    
    	
	/**
	 * Cooldown and hit timers drop by one per call whatever dt is, while only the sprite animation
	 * uses dt.
	 */
	public final void update(int dt)
	{
        if (actionCooldown > 0) actionCooldown--;
        if (hitTimer > 0) hitTimer--;
        
		sprite.update(dt);
			
		switch (state)
		{
        // Idle units also run doAttack so they can find and start on targets by themselves.
        case 0:
            doAttack();
            break;
        case 1:
            // Center of the step tile, in the same units as posX and posY.
            int tx = MathUtil.tileCenter(stepX);
            int ty = MathUtil.tileCenter(stepY);

            // Each axis counts as arrived when it has reached or passed the center in its
            // direction of travel, or sits exactly on it. Example: offsetX -300, posX 12000 and tx
            // 12288 give posX <= tx, so the x axis has arrived.
            if ( ((offsetX < 0 && posX <= tx) || (offsetX > 0 && posX >= tx) || (posX == tx)) &&
            		((offsetY < 0 && posY <= ty) || (offsetY > 0 && posY >= ty) || (posY == ty)) )
            {            	
            	// A null path means advancePath found no route, so the unit stops here.
            	if (path == null) {
            		halt();
            	}
            	else {
	        		int pathLen = path.length / 2;
	        		// Every pair of this leg has been used: go on to the next waypoint, or stop if
	        		// none remain.
	        		if (pathIndex > pathLen - 1) {
	        			if (pathQueue.size() > 0) {
	        				advancePath();
	        			}
	        			else {
	        				halt();
	        			}
	        		}
	        		else {
	            		int nextX, nextY;
	            		nextX = path[pathIndex * 2];
	            		nextY = path[pathIndex * 2 + 1];
	            		// The next tile has become blocked, so the route to the current waypoint
	            		// is planned again.
	            		if (!MapObject.map.canEnter(nextX, nextY))
	            		{
	            			requestMove(goalX, goalY, false);
	            		}
	            		else
	            		{
	            			// Stops one tile short when the final tile of this leg is reserved.
	            			if (nextY == goalY && nextX == goalX && GameScreen.isReserved(0, nextX, nextY)) {
	            				halt();
	            			}
	            			else
	            			{
			            		stepX = nextX;
			            		stepY = nextY;
			            		// Direction and heading change only when the next tile differs
			            		// from the one the unit stands on.
			            		if (tileX != stepX || tileY != stepY)
			            		{
			            			setDirection(GameScreen.directionTo(tileX, tileY, stepX, stepY));
			            			headTowards(MathUtil.tileCenter(stepX), MathUtil.tileCenter(stepY));
			            		}
		            		}
	            		}
	            		// pathIndex is advanced even when the path was replanned or the unit
	            		// stopped, because requestMove and halt reset the path state
	            		// themselves.
	            		pathIndex++;
	        		}
	        		
	            	// Units whose attack range (stat column 4) exceeds 1 stop walking as soon as
	            	// the target is in range, which is checked at each tile.
	            	if (target != null && GameData.unitStats[faction][type][4] > 1)
	            		checkInRange(target);
	            	// A category 1 target that has moved off the tile recorded in targetTile is
	            	// chased again with a fresh route.
	            	if (target != null && target.category == 1
	            			&& (targetTile[1] != target.tileY || targetTile[0] != target.tileX))
	                   	setTarget(target, true);
        		}
            }
            else
            	headTowards(tx, ty);
            
            // The old tile is kept so that player 0 vision is updated only when moveBy carries the
            // unit into a new tile.
            tx = this.tileX;
            ty = this.tileY;
            
            moveBy(offsetX, offsetY);
            
            if (this.tileX != tx || this.tileY != ty)
            	if (isOwnedBy(0))
            	{
            		GameScreen.updateVisibility(tx, ty, getSight(), false);
            		GameScreen.updateVisibility(this.tileX, this.tileY, getSight(), true);
            	}
			break;
        case 2:
            doAttack();
            break;
        case 3:
            // A dead unit is removed once its death animation ends, unless it can recover.
            if (sprite.isFinished() && !canRecover())
                remove();
            break;

		}
        
        int maxHp = getFullHealth();
        
        // Regeneration runs for idle units and for dead type 8 units. Each time regenTimer runs
        // out, it heals 5 up to the maximum, sets woundTimer to 50 and rearms for 40 ticks while
        // still hurt. Example: max 100 and health 93 go to 98 and rearm, then to 100 with no
        // rearm.
        if ((state == 0 || (type == 8 && !isAlive())) && regenTimer > 0)
        {
            regenTimer--;
            
            if (regenTimer <= 0) {
            	health = Math.min(maxHp, health + 5);
            	woundTimer = 50;
            	if (health < maxHp) regenTimer = 40;
            }
        }
        
        // A recoverable dead unit revives at half its full health or more, rounded down (max 150
        // needs 75), and counts as active again.
        if (canRecover() && !isAlive() && health >= maxHp/2)
        {
			GameScreen.activeUnits[owner]++;
			setState(0);
        }
        
    	if (woundTimer > 0)
    		woundTimer--;
	}
	
	public final void setState(int toState)
	{
		// The base state change comes first so that updateSprite picks the animation for the new
		// state.
		super.setState(toState);
		if (state == 2)
			setDirection(GameScreen.directionTo(tileX, tileY, targetTile[0], targetTile[1]));
		updateSprite();
	}
	
    public final boolean canTarget(MapObject m)
    {
    	// Category 2 objects of type 11 can never be targeted.
    	if (m.category == 2 && m.type == 11)
    	{
    		return false;
    	}
    	else
    	{
    		// Resources are checked first, so only type 0 can target them; any other unit gets
    		// false for a resource even if it has attack.
    		if (m.isResource())
			{
				if (type == 0)
					return true;
			}
	    	else if (getAttack() > 0 && !isAlliedWith(m.owner)) {
	    		return true;
	    	}
    		return false;
    	}
    }
    
    public final int getSpeed()
	{
		// unitSpeeds is indexed type first, then faction.
		return GameData.unitSpeeds[type][faction];
	}
	
	public final String getName()
	{
		String s;
		if (type == 8)
		{
			// For type 8 the name depends on MathUtil.mode. In mode 0 a per-level name is used
			// when its entry is nonzero, and string 0 otherwise.
			switch (MathUtil.mode)
			{
			case 0:
				if (GameData.heroNames[GameScreen.level][faction] != 0)
					s = Strings.getString(GameData.heroNames[GameScreen.level][faction]);
				else
					s = Strings.getString(0);
				break;
			case 4:
				s = Strings.getString(570360382);
				break;
			default:
				s = Strings.getString(GameData.unitNames[faction][type]);
				break;
			}
		}
		else
			s = Strings.getString(GameData.unitNames[faction][type]);
		return s;
	}
	
	public static int getHealthBonus(int faction, int kind, int level)
	{
		// A percentage multiplier: a table bonus of 25 gives 125.
		return 100 + GameData.healthBonus[faction][kind][level];
	}
	
	public final int getFullHealth()
	{
		return calcFullHealth(owner, type);
	}
	
	public static int calcFullHealth(int player, int type)
	{
		int faction = GameScreen.factionOf(player);
		// Type 8 reads stat row 8 + mode, so its stats change with the mode; every other type uses
		// its own row.
		int statRow = type == 8 ? type + MathUtil.mode : type;
		int v = GameData.unitStats[faction][statRow][0];
		// Base health scaled by the upgrade bonus for the unit's kind at the player's upgrade
		// level. Example: base 60 with bonus 25 gives 60 * 125 / 100 = 75, with the result
		// truncated.
		return v * getHealthBonus(GameScreen.factionOf(player), GameData.unitKinds[type], GameScreen.upgradeLevels[player][GameData.unitKinds[type]]) / 100;
	}
	
	private int getSight()
	{
		return GameData.unitStats[faction][type][5];
	}
	
	public final boolean isAlive()
	{
		return state != 3;
	}
	
	public final int getMaxHealth()
	{
		// Stat column 3, read straight from the table without mode row or upgrade bonus.
		return GameData.unitStats[faction][type][3];
	}
	
	public final int getAttack()
	{
		return calcAttack(owner, type);
	}
	
	public static int calcAttack(int player, int type)
	{
		int faction = GameScreen.factionOf(player);
		int statRow = type == 8 ? type + MathUtil.mode : type;
		int value = GameData.unitStats[faction][statRow][1];
		// Same scaling as health but with attackBonus. Example: base 12 with bonus 50 gives 12 *
		// 150 / 100 = 18.
		return value * (100 + GameData.attackBonus[GameScreen.factionOf(player)][GameData.unitKinds[type]][GameScreen.upgradeLevels[player][GameData.unitKinds[type]]]) / 100;
	}
	
	public final int getKind()
	{
		return GameData.unitKinds[type];
	}
	
	public final void requestMove(int x, int y, boolean force)
	{
		// Orders to dead units are ignored.
		if (!isAlive())
        	return;
		
		clearTarget();
		
		MapObject r = GameScreen.objectAt(x, y);
		targetId = -1;
		
		// An empty tile means a plain move, and with force the unit is marked as waiting. An
		// object the unit may target becomes its target; any other object makes the unit walk to
		// its tile.
		if (r == null)
		{
			moveTo(x, y);
			if (force)
				waiting = true;
		}
		else
		{
			if (canTarget(r))
			{
				setTarget(r, true);
			}
			else
			{
				moveTo(x, y);
			}
		}
	}
	
    private void seekTarget(boolean force)
    {
    	// Throttled: after a search the next 10 calls only count down, so a search runs on every
    	// 11th call at most.
    	if (searchCooldown > 0) {
    		searchCooldown--;
    		return;
    	}
    	else {
    		searchCooldown = 10;
    	}
    	
		MapObject t = null;
		
		if (type == 0)
		{
			if (targetId != -1)
			{
				// Searches near the unit for a cell with a resource of the remembered type, with a
				// limit of 500 while dashing and 48 otherwise.
				int[] tile = MapObject.map.findFreeCell(tileX, tileY, 2, -1, isDashing() ? 500 : 48, new int[]{targetId});
				if (tile != null) t = GameScreen.resourceAt(tile[0], tile[1]);
				
				if (t == null)
				{
					// No resource left nearby: the worker forgets the type, and player 0 gets a
					// message at the unit's tile.
					targetId = -1;
					if (isOwnedBy(0))
						GameScreen.showMessageAt(Strings.getString(570360310), tileX, tileY);
				}
				else
				{
					setTarget(t, true);
				}
			}
		}
		else
		{
			if (canAttack() && (t = findNearestEnemy()) != null)
			{
				int range = -1;
				
				// While dashing, range stays -1 and an enemy at any distance is taken. The
				// exceptions are a non-zero owner state, an owner goal of -1, type 8 or a pending
				// attack, which limit the search to the larger of attack range and sight.
				if (isDashing())
				{					
					if (GameScreen.players[owner].state != 0 || GameScreen.players[owner].goalX == -1 || type == 8
							|| GameScreen.pendingAttack != null)
						range = Math.max(GameData.unitStats[faction][type][4], getSight());
				}
				else
					range = Math.max(GameData.unitStats[faction][type][4], getSight());
								
				if (range != -1 && !GameScreen.inRange(this, t, range))
					return;

            	setTarget(t, true);
			}
		}
		
		return;
    }
	
	public final void setTarget(MapObject t, boolean keepTarget)
	{
		int targetX = t.tileX;
		int targetY = t.tileY;
		
		// A building is approached through an adjacent tile that the map picks, not its own tile.
		if (t.category == 2)
		{
			int[] tile = MapObject.map.approachTile(this, (Building) t, false);
			targetX = tile[0];
			targetY = tile[1];
		}

		target = t;
		
		targetTile[0] = targetX;
		targetTile[1] = targetY;
		
		// Gathering from a resource remembers its type for later seekTarget calls.
		if (t.isResource()) targetId = ((Resource) t).resourceType;
		
		int[] cell;
		
		if (GameData.unitStats[faction][type][4] > 1)
		{
			// A ranged unit already in range returns here, because checkInRange has already
			// stopped or repositioned it.
			if (checkInRange(t)) return;
			cell = new int[] { targetX, targetY };
		}
		else if (t.category == 2)
		{
			cell = MapObject.map.approachTile(this, (Building) t, true);
		}
		else
		{
			// Nearest free cell around the target
			int min = Integer.MAX_VALUE;
			int bestY = -1;
			int bestX = -1;
			
            // Scans the 3x3 block around the target in row-major order and keeps the cell with the
            // smallest Manhattan distance to the unit; ties keep the first one found. The unit's
            // own reserved cell counts as free. Example: unit at (5,5) and target at (8,5) picks
            // (7,5) at distance 2.
            for (int j = targetY-1; j <= targetY+1; j++)
            {
                for (int i = targetX-1; i <= targetX+1; i++)
                {
                	if ((j == lastCell[1] && i == lastCell[0]) || (MapObject.map.isWalkable(i, j) && !MapObject.map.isOccupied(i, j)))
                	{
                		int v = Math.abs(tileY-j)+Math.abs(tileX-i);
                        if (v < min) { min = v; bestY = j; bestX = i; }
                    }
                }
            }
            
            cell = (bestY == -1) ? null : new int[] { bestX, bestY };
		}
		
		// A cell with a -1 coordinate counts as no cell found.
		if (cell != null && cell[0] != -1 && cell[1] != -1) {
            moveTo(cell[0], cell[1]);
        }
        else
        {
        	int[] tile;
        	// Fallback when no approach cell is found. With keepTarget, search around the target.
        	// Without it, drop the target and search around the unit itself.
        	if (keepTarget)
        		tile = MapObject.map.findFreeCell(targetX, targetY, 0, -1, 48, null);
        	else
        	{
        		clearTarget();
        		tile = MapObject.map.findFreeCell(tileX, tileY, 1, -1, 48, null);
        	}
        	
        	// With no cell at all, the unit drops the target and goes idle.
        	if (tile != null)
        		moveTo(tile[0], tile[1]);
        	else
        	{
        		clearTarget();
        		halt();
            }
        }
	}
	
	private void halt()
	{
		// Goes idle first so that the sprite shows the idle animation before any new move below.
		setState(0);
		
		path = null;
		offsetX = 0;
		offsetY = 0;
		
		boolean handled = false;
		
		if (waiting)
		{
			if (!handled)
				waiting = false;
		}
		
		// The tile is reserved by another unit, so the unit moves off it. Retrying the target with
		// keepTarget false keeps the fallback in setTarget from retrying endlessly.
		if (!handled && needsMove())
		{
			handled = true;
			if (target != null)
				setTarget(target, false);	// try again
		    else
		    {
		    	int[] tile = MapObject.map.findFreeCell(tileX, tileY, 1, -1, 48, null);
		    	if (tile != null)
		    		moveTo(tile[0], tile[1]);
		    }
        }
		// Only a unit that stays put reserves the tile it stands on and remembers it in lastCell.
		if (!handled)
		{
			lastCell[0] = tileX;
			lastCell[1] = tileY;
			GameScreen.setReserved(0, tileX, tileY, true);
		}
	}
	
	private void doAttack()
	{
		// A target taken off the map leaves the attack: the unit goes back to idle.
		if (target == null && state == 2)
			halt();
	    // Attackers need a live target in range. Otherwise they search (no target), go idle (dead
	    // target) or walk back into range. actionCooldown gates each blow.
	    if (canAttack())
	    {
	        if (target == null)
	        {
	            seekTarget(true);
	            return;
	        }
	        else
	        {
	        	if (actionCooldown > 0) return;
	                    
	            if (!target.isAlive())
	            {
	    			clearTarget();
	    			halt();
	                return;
	            }
	            else
	            {
	            	if (!GameScreen.inRange(this, target, GameData.unitStats[faction][type][4]))
	            	{
	            		setTarget(target, true);
	            		return;
	            	}
	            	
	            	if (state != 2)
	                	setAttackState();
	            	else
	            		sprite.restart();
	                startAction();
	                int bonus;
	                // A positive bonus for the target's kind raises damage by that percentage.
	                // Example: attack 20 with bonus 50 deals 20 * 150 / 100 = 30.
	                if ((bonus = GameData.damageBonus[faction][type][target.getKind()]) > 0)
	                    target.damage(this, getAttack() * (bonus + 100) / 100);
	                else
	                    target.damage(this, getAttack());
	                finishAction();
	            }
	        }
	    }
	    else
	    {
	    	// Only type 0 gathers. The cast below assumes the worker's target is a Resource.
	    	if (type == 0)
	    	{
            	if (target == null)
            	{
            		seekTarget(true);
            		return;
            	}
            	else
            	{
            		if (actionCooldown > 0) return;
                    
                	if (!GameScreen.inRange(this, target, GameData.unitStats[faction][type][4]))
                	{
            			setTarget(target, true);
                        return;
                	}
                	
            		Resource r = (Resource) target;
                	
                	// Collect resources
                	int amt = 1;
                	if (GameScreen.playerTechs[owner][2] == 2)
                	{
                		amt += GameData.gatherBonus[faction][r.resourceType];
                	}
                	
                	// For AI owners the gathered amount is taken off that resource's quota, which
                	// stops at 0.
                	if (!isOwnedBy(0))
                	{
                		AiPlayer ai = GameScreen.players[owner];
                		if (r.resourceType != -1)
                			ai.quota[r.resourceType] = Math.max(0, ai.quota[r.resourceType] - amt);
                	}
                	
                	GameScreen.addResource(owner, r.resourceType, amt);
                	r.amount -= amt;
                	
                	startAction();

                	if (state != 2)
                		setState(2);
                	else
                		sprite.restart();
                	
                	// A resource that still has stock changes look according to its type, and the
                	// map is redrawn. An empty one is removed and the worker goes idle.
                	if (r.amount > 0)
                	{
                		switch (r.type)
                		{
                		case 1:
                		case 7:
                			r.setUsedLook(2);
                			break;
                		case 3:
                			r.setUsedLook(9);
                			break;
                		case 5:
                			r.setUsedLook(10);
                			break;
                		case 8:
                			r.setUsedLook(11);
                			break;
                		}
                		MapObject.map.invalidate();
                	}
                	else
                	{
                		r.remove();
                		clearTarget();
                		halt();
                	}
            	}
	    	}
	    }
	}
	
	private void setAttackState()
	{
		setState(2);
	}
	
	private boolean checkInRange(MapObject t)
	{
		// Returns true when this call has dealt with an in-range target: the unit either stops
		// where it stands or, if its tile is reserved by another unit, walks to a free cell near
		// the target. It returns false when the target is out of range or no free cell exists.
		boolean hit = GameScreen.inRange(this, t, GameData.unitStats[faction][type][4]);
		
        if (hit)
        {
        	if (!needsMove())
        	{
        		halt();
        		return true;
        	}
        	else
        	{
            	int[] tile = MapObject.map.findFreeCell(t.tileX, t.tileY, 1, -1, 48, null);
            	if (tile != null)
            	{
            		moveTo(tile[0], tile[1]);
            		return true;
            	}
        	}
        }
        return false;
	}
	
    private void headTowards(int x, int y)
    {
    	// Uses stat column 2 rather than getSpeed. A diagonal heading scales speed by 10/14 (about
    	// 1/√2), so a speed of 700 becomes 500 per axis.
    	int speed = GameData.unitStats[faction][type][2];
        int hx = x - posX;
        int hy = y - posY;
        
        if (hx != 0 && hy != 0) speed = speed * 10/14;
        
        offsetX = MathUtil.clampSigned(hx, speed);
        offsetY = MathUtil.clampSigned(hy, speed);
    }
	
	public final void moveTo(int x, int y)
	{
		// buildPath always queues at least one waypoint, which advancePath needs because it reads
		// element 0.
		buildPath(tileX, tileY, x, y);
		advancePath();
	}
	
	private void advancePath()
	{
		int[] tile;
		
		tile = (int[]) pathQueue.elementAt(0);
		pathQueue.removeElementAt(0);
		
		// The path runs from the current tile to the next waypoint. If findPath gives null, the
		// unit's state is left as it is.
		int[] newPath = MapObject.map.findPath(tileX, tileY, tile[0], tile[1], -1);
		path = newPath;
		
		// If no path is found, path stays null. The next arrival check in update then calls
		// halt.
		if (!isAlive() || path == null) return;
		
		pathIndex = 0;
		// The last x,y pair of the path is this leg's goal.
		goalX = path[newPath.length-2];
		goalY = path[newPath.length-1];
		
		stepX = path[0];
		stepY = path[1];
		setDirection(GameScreen.directionTo(tileX, tileY, stepX, stepY));
		
		// On starting to walk, the reservation on the current tile is released and lastCell is
		// cleared, so walking units hold no cell.
		if (state != 1)
		{
			setState(1);
			if (lastCell[1] != -1)
			{
				GameScreen.setReserved(0, tileX, tileY, false);
				lastCell[1] = lastCell[0] = -1;
			}
		}
	}
	
	// Splits the route into evenly spaced waypoints
	private void buildPath(int fromX, int fromY, int toX, int toY)
	{
		// Clearing first makes a new order replace any waypoints left from the previous one.
		pathQueue.removeAllElements();
		
		int waypointCount, fx, fy, tx, ty;
		
        // Converts tile coordinates to the fixed-point units used below.
        fx = MathUtil.tileToPixel(fromX);
        fy = MathUtil.tileToPixel(fromY);
        tx = MathUtil.tileToPixel(toX);
        ty = MathUtil.tileToPixel(toY);
		int dx = tx - fx;
		int dy = ty - fy;
        
		// Waypoint count: one more than the larger axis distance divided by a fixed span, so even
		// a zero-length move yields waypointCount = 1 and a single waypoint at the destination
		// tile. The else branch below is reached only if waypointCount is not positive.
		waypointCount = (MathUtil.scaleRatio(Math.max(Math.abs(dx), Math.abs(dy)), 430080) >> 8) + 1;
		
		if (waypointCount > 0)
		{
			// Per-waypoint step, with the integer division remainder dropped. Example: dx 1000
			// over 3 waypoints gives steps of 333.
			int sx = dx / waypointCount;
			int sy = dy / waypointCount;
	        
	        for (int i = 0; i < waypointCount; i++)
	        {
		        // Waypoint tile: >> 8 back to pixels, then / 48 to tiles. Addition binds tighter
		        // than the shift, so the whole sum is shifted.
		        int cx = (fx + (i + 1) * sx >> 8) / 48;
		        int cy = (fy + (i + 1) * sy >> 8) / 48;
		        
		        int[] freeCell;
				// A waypoint the unit cannot enter is moved to a nearby free cell if one is found,
				// and kept as it is otherwise.
				if (!MapObject.map.canEnter(cx, cy) && (freeCell = MapObject.map.findFreeCell(cx, cy, 0, -1, 500, null)) != null)
				{
					cx = freeCell[0];
					cy = freeCell[1];
				}
				pathQueue.addElement(new int[] { cx, cy });
	        }
		}
		else
		{
			pathQueue.addElement(new int[] { toX, toY });
		}
	}
	
    private void setDirection(int dir)
    {
    	// The sprite is refreshed only when the direction really changes.
    	if (direction != dir)
    	{
    		direction = dir;
    		updateSprite();
    	}
    }
    
    private void updateSprite()
    {
		// Each animation table entry holds [animation, orientation] for a unit kind and direction.
		// Idle and walk animations loop; attack and death play once, and death always uses
		// animation 3.
		switch (state)
		{
        case 0:
        	sprite.setAnimation(GameData.idleAnims[GameData.unitKinds[type]][direction][0], true);
            sprite.setOrientation(GameData.idleAnims[GameData.unitKinds[type]][direction][1]);
        break;
        case 1:
        	sprite.setAnimation(GameData.moveAnims[GameData.unitKinds[type]][direction][0], true);
            sprite.setOrientation(GameData.moveAnims[GameData.unitKinds[type]][direction][1]);
        break;
        case 2:
        	sprite.setAnimation(GameData.attackAnims[GameData.unitKinds[type]][direction][0], false);
            sprite.setOrientation(GameData.attackAnims[GameData.unitKinds[type]][direction][1]);
        break;
        case 3:
        	sprite.setAnimation(3, false);
        	sprite.setOrientation(0);
        break;
		}
    }
   
    public final boolean canAct()
    {
    	// A type 8 unit cannot act in mode 4.
    	return canAttack() && (MathUtil.mode != 4 || type != 8);
    }

    public final boolean isIdleWorker()
    {
    	return (owner == 0 && type == 0 && state == 0);
    }
    
    private boolean needsMove()
    {
    	// True when the current tile is reserved by someone other than this unit, meaning it is
    	// not the cell in lastCell.
    	return (GameScreen.isReserved(0, tileX, tileY) && (tileY != lastCell[1] || tileX != lastCell[0]));
    }
    
    /**
     * Spreads outward from this unit to same-owner, living, ungrouped units within range 2, then
     * from each of them in turn. Workers pair only with workers that have the same gathering
     * status, and non-workers only with non-workers. Returns true if any unit became newly
     * highlighted. grouped flags are never cleared here, so they must be reset before another pass
     * or those units are skipped.
     */
    public final boolean joinGroup(boolean sameTypeOnly)
    {
    	CombatUnit u;
    	boolean added = false;
		boolean worker = type == 0;
		boolean gathering = targetId != -1;
		CombatUnit[] all = GameScreen.units;
		
	    for (int i = 0; i < all.length; i++)
	    {
	    	if ((u = all[i]) == null) continue;
	    	
	    	if (u.owner == owner && u != this && u.isAlive() && !u.grouped && GameScreen.inRange(u, this, 2))
	    	{
                boolean otherWorker = u.type == 0;
                boolean otherGathering = u.targetId != -1;
                
	    		if (!sameTypeOnly || u.type == type)
	    		{
	    			if (worker == otherWorker &&
	    					(!worker || (gathering == otherGathering)) )
	    			{
				    	grouped = true;
				    	if (!u.highlighted) added = true;
				        u.highlighted = true;
				        added |= u.joinGroup(sameTypeOnly);
	    			}
	    		}
	    	}
	    }
    	
    	return added;    	
    }
	
	public final void die()
	{
		// Dying only changes state and counters. remove runs later from update, once the death
		// animation ends.
		setState(3);
		
		GameScreen.activeUnits[owner]--;
		
        if (owner == 0)
        {
        	if (highlighted)
        	{
        		highlighted = false;
            	GameScreen.clearSelection();
        	}
        }
        else
        {
        	// Counts the squads this AI still controls, and clears its attack goal when none are
        	// left.
        	AiPlayer ai = GameScreen.players[owner];
    		int count = 0;
    		for (int i = 0; i < AiPlayer.squads.length; i++)
    		{
    			if (AiPlayer.squads[i] == null) continue;
    			
    			if (ai.controls(AiPlayer.squads[i]))
    			{
    				count++;
    			}
    		}
    		
        	if (count == 0)
        	{
        		ai.goalX = -1;
        		ai.goalY = -1;
        	}                	
        }
	}
	
	public final void remove()
	{		
		// Score drops by the unit's value in stat column 8.
		GameScreen.addScore(owner, -GameData.unitStats[faction][type][8]);
		GameScreen.unitCount[owner]--;

		if (owner == 0)
		{
			GameScreen.unitsByType[type]--;
			GameScreen.unitsLost++;
			GameScreen.updateVisibility(tileX, tileY, getSight(), false);
		}
		else if (GameScreen.teamOf(owner) != GameScreen.teamOf(0))
			GameScreen.enemiesKilled++;
		
		// Releases the held reservation so the cell is free for other units.
		if (lastCell[1] != -1) GameScreen.setReserved(0, lastCell[0], lastCell[1], false);
		
		// Runs last so that tile, owner and lastCell are still valid for the bookkeeping above.
		super.remove();
	}
	
	// Saving
	
	public final void save(DataOutputStream dos)
	{
		int queueSize;
        try {
        	// The field order here must match load exactly.
        	dos.writeInt(id);
            dos.writeByte(faction);
            dos.writeByte(state);
            dos.writeShort(health);
            // Stores the sub-tile offset (under 48 << 8) as a short. Load applies it through moveBy.
            dos.writeShort(posX - MathUtil.tileToPixel(tileX));
            dos.writeShort(posY - MathUtil.tileToPixel(tileY));
            dos.writeShort(regenTimer);
            dos.writeShort(woundTimer);
            dos.writeShort(actionCooldown);
            dos.writeShort(searchCooldown);
            dos.writeInt(offsetX);
            dos.writeInt(offsetY);
            MathUtil.writeIntArray(dos, path);
            dos.writeInt(pathIndex);
            dos.writeByte(direction);
            // Tile coordinates are stored as signed bytes, which holds values from -128 to 127.
            dos.writeByte(stepX);
            dos.writeByte(stepY);
            dos.writeByte(goalX);
            dos.writeByte(goalY);
            {
            	int[] pathEnd = null;
            	// Only the last queued waypoint is stored, or null for an empty queue. load
            	// rebuilds the queue toward it.
            	if ((queueSize = pathQueue.size()) > 0)
            	{
            		pathEnd = (int[]) pathQueue.elementAt(queueSize-1);
            	}
            	MathUtil.writeIntArray(dos, pathEnd);
            }
            dos.writeByte(targetId);
            MathUtil.writeEntity(dos, target);
            MathUtil.writeInts(dos, targetTile);
            dos.writeBoolean(done);
        }
        catch (IOException e)
        {
            logError("Could not save game: " + e);
        }
    }
	
	public final void load(DataInputStream dis)
	{
		int pathEnd[] = null;

		try {
			id = dis.readInt();
			faction = dis.readByte();
			// State is set before direction so that setDirection refreshes the sprite for the
			// restored state.
			setState(dis.readByte());
			health = dis.readShort();
			// Java evaluates arguments left to right, so x is read before y, matching the save
			// order. The offset is added through moveBy.
			moveBy(dis.readShort(), dis.readShort());
			regenTimer = dis.readShort();
			woundTimer = dis.readShort();
			actionCooldown = dis.readShort();
			searchCooldown = dis.readShort();
			offsetX = dis.readInt();
			offsetY = dis.readInt();
			path = MathUtil.readIntArray(dis);
			pathIndex = dis.readInt();
			setDirection(dis.readByte());
			stepX = dis.readByte();
			stepY = dis.readByte();
			goalX = dis.readByte();
			goalY = dis.readByte();
			if ((pathEnd = MathUtil.readIntArray(dis)) != null)
				buildPath(goalX, goalY, pathEnd[0], pathEnd[1]);
							
			targetId = dis.readByte();
			// Only the target's id is read, into savedTarget; target itself is not set here.
			savedTarget = MathUtil.readEntityId(dis);
			MathUtil.readInts(dis, targetTile);
			done = dis.readBoolean();
        }
        catch (IOException e)
        {
            logError("Could not load game: " + e);
        }
	}
	
	private static void logError(String msg) {
		new StringBuffer().append("[AOEUnit].").append(msg).toString();
	}
}
