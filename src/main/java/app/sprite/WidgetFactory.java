package app.sprite;

/**
 * Creates widgets by kind.
 */
public interface WidgetFactory {
	/**
	 * Get a new widget.
	 */
	public Widget create(byte widgetKind);
}
