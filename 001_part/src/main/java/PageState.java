/** The lines of a page in pages of 50, as SelectionList shows them. */
public final class PageState {
	public String[][] items;
	public boolean[][] selected;
	public int page;
	public boolean multiple;
	public int count;

	public PageState(String[] lines) {
		count = lines.length;
		int pages = Math.max(1, (count + 49) / 50);
		items = new String[pages][50];
		selected = new boolean[pages][50];
		for (int i = 0; i < count; i++) {
			items[i / 50][i % 50] = lines[i];
		}
	}
}
