/**
 * Menu type handed out by DCCrashers.newMenu() and taken by decorateMenu; MenuPage implements it.
 */
public interface Menu {
}
