// Stand-in for the Paper API (not Paper's code): Event, what the server hands to listeners.
package org.bukkit.event;

public abstract class Event {
}
