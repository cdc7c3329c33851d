// Stand-in for the Bukkit API: a player is its display name.
package org.bukkit.entity;

public class Player {

    private final String displayName;

    public Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }
}
