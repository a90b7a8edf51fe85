package dev.solvatia.config;

import java.util.Map;

/** No command reads a tools setting yet, so the record holds nothing. */
public record ToolsSettings() {
  public static ToolsSettings read(Map<String, Object> c, Map<String, Object> b) {
    return new ToolsSettings();
  }
}
