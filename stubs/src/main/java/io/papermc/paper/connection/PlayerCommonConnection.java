// Stand-in for the Paper server API: a player's connection.
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
