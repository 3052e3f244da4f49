/**
 * Menu type handed out by DCCrashers.a_4() and taken by decorateMenu; m implements it.
 */
public interface j {
}
