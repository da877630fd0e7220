// Stand-in for the game's Component (the game can't be had here): a translatable text, a key and
// its arguments.
package net.minecraft.network.chat;

public record Component(String key, Object[] args) {

    public static Component m_237110_(String key, Object... args) {
        return new Component(key, args);
    }
}
