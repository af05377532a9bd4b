/** Skeleton: a resource on the map. The game issue fills it. */
public final class Resource extends MapObject {
	public int resourceType;
	public int amount;

	public Resource() {
		super(3);
	}

	public void setDropOff(int type) {
	}
}
