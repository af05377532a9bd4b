/** Skeleton: a building on the map. The game issue fills it. */
public final class Building extends MapObject {
	public Building() {
		super(2);
	}
}
