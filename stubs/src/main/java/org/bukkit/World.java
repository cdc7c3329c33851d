// Stand-in for the Bukkit API: a world is the list of the players in it.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public class World {

    private final List<Player> players;

    public World(List<Player> players) {
        this.players = players;
    }

    public List<Player> getPlayers() {
        return this.players;
    }
}
