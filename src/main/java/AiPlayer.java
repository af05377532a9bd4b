/** Skeleton: a player of the game; the computer players gather and attack. The game issue fills it. */
public final class AiPlayer {
	public static CombatUnit[][] squads = new CombatUnit[0][];

	public int state;
	public int goalX = -1;
	public int goalY = -1;
	public int[] quota = new int[4];

	public boolean controls(CombatUnit[] squad) {
		return false;
	}

	public void useItem(int unitType, int count, boolean join) {
	}
}
