package dev.solvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorsTest {
  @Test
  void codesHexAndEscapedTags() {
    assertEquals("§a§LHi §x§f§f§0§0§a§ared &z", Colors.color("&a&LHi &#FF00aared &z"));
    assertEquals("§x§0§0§f§f§0§0ok", Colors.tags("<#00FF00>ok"));
    // A value rendered into a template keeps its text but never becomes a colour.
    assertEquals("§x§f§f§0§0§0§0<#00ff00>name", Colors.tags("<#ff0000>" + Colors.escapeTags("<#00ff00>name")));
    assertEquals("<#12345>", Colors.tags("<#12345>"));
  }
}
