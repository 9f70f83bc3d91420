package app.sprite;

/**
 * Receives the menu, select and back keys of a panel.
 */
public interface ActionListener {
	/**
	 * Called by dispatchKey with the last panel of the chain.
	 */
	public void onMenu(Panel panel);
	public void onSelect(Panel panel);
	public void onBack(Panel panel);
}
