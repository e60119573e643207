/*
 * Shows one page of a PageState as list entries. refreshItems deletes all entries, then appends
 * the non-null items of the current page and marks their selection from model.selected. For
 * single-choice models with more than 50 entries it adds a trailing marker entry.
 */
import javax.microedition.lcdui.List;

public final class SelectionList extends List {

	public PageState model;
	
	public SelectionList(String title, int listType, PageState model) {
		super(title, listType);
		this.model = model;
	}
	
	public final void refreshItems() {
		if (model != null && model.items != null) {
			for (int i = size() - 1; i >= 0 ; i--) {
				delete(i);
			}
			// The count comes from the selection row of the page; null items are skipped, so list
			// indexes can fall behind item indexes.
			int count = model.selected[model.page].length;
			for (int i = 0; i < count; i++) {
				String item;

				if ((item = model.items[model.page][i]) != null) {
					int index = append(item, null);
					if (model.multiple
							|| model.selected[model.page][i]) {
						setSelectedIndex(index,
								model.selected[model.page][i]);
					}
				}
			}
			// more entries exist than are shown
			if (!model.multiple && model.count > 50) {
				append(Resources.get(104) + "...", null);
			}
		}
	}
	
}
