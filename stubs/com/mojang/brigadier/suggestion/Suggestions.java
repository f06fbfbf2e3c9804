// Stand-in for Brigadier's command library, written from this mod's calls: the completions offered
// for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
