/*
 * Turns one config JSON object into a RawConfig of option overrides and normalized id strings, and
 * lets later configs be layered over earlier ones. parse first pulls the options block through
 * parseOptions and findKey. It then walks the top-level keys once, sending each list key and its
 * aliases through addStrings, addOne and normalizeId. Malformed items are skipped and reported as
 * text in the caller's warnings list, so one bad entry never aborts the rest. merge appends lists
 * in load order and overrides options field by field. Nothing here looks ids up in a registry.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 反坐垫自定义配置的 JSON 解析器。把一个配置 json 解析成原始规则数据
 * {@link RawConfig}。
 * <p>
 * 本类只做解析，不触碰类型注册表，也不触碰 Forge。
 * 类型 id 只做**文本规范化**，不检查是否对应真实实体/方块。
 * </p>
 */
public final class AntiSeatJsonParser {

    /** {@code options} 里的开关覆盖；{@code null} 表示该项未设置。 */
    public record OptionsPatch(
            Boolean ignoreLivingTarget,
            Boolean removeSeatEntity,
            Boolean destroySeatBlock,
            Boolean dropSeatBlock,
            String sitTargetMode) {

        /**
         * All five fields are null, meaning "no override"; mergeOptions and merge treat a patch
         * equal to this as a no-op.
         */
        public static final OptionsPatch EMPTY = new OptionsPatch(null, null, null, null, null);

        public boolean isEmpty() {
            return ignoreLivingTarget == null && removeSeatEntity == null
                    && destroySeatBlock == null && dropSeatBlock == null
                    && sitTargetMode == null;
        }
    }

    /**
     * 一份（或多份合并后的）配置里出现的原始规则数据。列表里都是规范化过的 id 字符串，
     * 尚未编译成类型 id / 标签 id。
     */
    public record RawConfig(
            OptionsPatch options,
            List<String> antiSeatEntities,
            List<String> sitBlocks,
            List<String> sitEntities) {

        /**
         * merge returns the other argument untouched when one side is empty, so an empty config
         * never changes the result.
         */
        public static final RawConfig EMPTY =
                new RawConfig(OptionsPatch.EMPTY, List.of(), List.of(), List.of());

        public boolean isEmpty() {
            return options.isEmpty() && antiSeatEntities.isEmpty()
                    && sitBlocks.isEmpty() && sitEntities.isEmpty();
        }
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AntiSeatJsonParser() {}

    /**
     * 解析一份 json。格式不对的单项被忽略并记入 {@code warnings}，不影响其余内容。
     *
     * @param root     json 根节点
     * @param source   配置来源，仅用于警告信息里标识来源
     * @param warnings 接收警告文本的可变列表
     */
    public static RawConfig parse(JsonObject root, String source, List<String> warnings) {
        // parseOptions reads "options" first (under any key that the loop below takes for it,
        // such as "Options") and falls back to "settings" only when "options" is
        // absent. If both keys exist, "settings" is dropped without a warning, because the loop
        // below skips both.
        OptionsPatch options = parseOptions(root, source, warnings);

        // 三个列表（含全部兼容别名）在同一趟循环里按名字分发。
        List<String> antiRiders = new ArrayList<>();
        List<String> sitBlocks = new ArrayList<>();
        List<String> sitEntities = new ArrayList<>();

        // Gson's JsonObject keeps insertion order, so each list keeps document order. Two alias
        // keys such as "antiRiders" and "anti_seat_entities" both append to the same list.
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String key = entry.getKey();
            // This test runs on the raw key because normalizeKey strips underscores: "_options"
            // would otherwise become "options". findKey applies the same test so both passes
            // agree.
            if (key.startsWith("_")) {
                continue; // _readme、_note 等注释键
            }
            // Matching ignores case, underscores and hyphens, e.g. "Sit-Block_List" becomes
            // "sitblocklist".
            switch (normalizeKey(key)) {
                case "options", "settings" -> {
                    // 已由 parseOptions 处理
                }
                case "antiseatentities", "antiseatentity", "antiriders", "antirider" ->
                        addStrings(entry.getValue(), antiRiders, source, key, warnings);
                case "sitblocklist", "sitblocks" ->
                        addStrings(entry.getValue(), sitBlocks, source, key, warnings);
                case "sitentitylist", "sitentities" ->
                        addStrings(entry.getValue(), sitEntities, source, key, warnings);
                default -> warnings.add(source + ": 无法识别的键 '" + key + "'，已忽略");
            }
        }

        // List.copyOf returns unmodifiable lists; addOne never adds null, which copyOf would
        // reject.
        return new RawConfig(options, List.copyOf(antiRiders),
                List.copyOf(sitBlocks), List.copyOf(sitEntities));
    }

    /**
     * 把后加载的 {@code extra} 合并进 {@code base}。列表按 base 在前、extra 在后拼接；
     * options 由 extra 的非空开关逐项覆盖 base。
     */
    public static RawConfig merge(RawConfig base, RawConfig extra) {
        // When extra is null or empty, base comes back as the same instance, even if base itself
        // is null.
        if (extra == null || extra.isEmpty()) {
            return base;
        }
        if (base == null || base.isEmpty()) {
            return extra;
        }
        // Lists are concatenated without removing duplicates, e.g. base [minecraft:a] plus extra
        // [minecraft:a, minecraft:b] gives [minecraft:a, minecraft:a, minecraft:b].
        return new RawConfig(
                mergeOptions(base.options(), extra.options()),
                concat(base.antiSeatEntities(), extra.antiSeatEntities()),
                concat(base.sitBlocks(), extra.sitBlocks()),
                concat(base.sitEntities(), extra.sitEntities()));
    }

    private static OptionsPatch mergeOptions(OptionsPatch base, OptionsPatch extra) {
        if (extra == null || extra.isEmpty()) {
            return base;
        }
        // Each field takes extra's value only when it is set. For example, base
        // removeSeatEntity=true with extra false gives false, and with extra null stays true.
        return new OptionsPatch(
                extra.ignoreLivingTarget() != null ? extra.ignoreLivingTarget() : base.ignoreLivingTarget(),
                extra.removeSeatEntity() != null ? extra.removeSeatEntity() : base.removeSeatEntity(),
                extra.destroySeatBlock() != null ? extra.destroySeatBlock() : base.destroySeatBlock(),
                extra.dropSeatBlock() != null ? extra.dropSeatBlock() : base.dropSeatBlock(),
                extra.sitTargetMode() != null ? extra.sitTargetMode() : base.sitTargetMode());
    }

    private static List<String> concat(List<String> first, List<String> second) {
        // Returns the first list itself instead of a copy; the inputs come from RawConfig and are
        // already unmodifiable.
        if (second.isEmpty()) {
            return first;
        }
        List<String> merged = new ArrayList<>(first.size() + second.size());
        merged.addAll(first);
        merged.addAll(second);
        return List.copyOf(merged);
    }

    private static OptionsPatch parseOptions(JsonObject root, String source, List<String> warnings) {
        // A key like "OPTIONS" or "Options" matches here. "settings" is read only when no options
        // key exists.
        JsonElement optionsElement = findKey(root, "options");
        if (optionsElement == null) {
            optionsElement = findKey(root, "settings");
        }
        // An explicit JSON null is treated as absent and raises no warning.
        if (optionsElement == null || optionsElement.isJsonNull()) {
            return OptionsPatch.EMPTY;
        }
        if (!optionsElement.isJsonObject()) {
            warnings.add(source + ": options 必须是 JSON 对象，已忽略");
            return OptionsPatch.EMPTY;
        }

        Boolean ignoreLivingTarget = null;
        Boolean removeSeatEntity = null;
        Boolean destroySeatBlock = null;
        Boolean dropSeatBlock = null;
        String sitTargetMode = null;

        // If two keys normalize to the same option, e.g. "dropSeatBlock" and "drop_seat_block",
        // the later valid one wins. An invalid later value keeps the earlier one through the
        // fallback argument.
        for (Map.Entry<String, JsonElement> entry : optionsElement.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            switch (normalizeKey(key)) {
                case "ignorelivingtarget" ->
                        ignoreLivingTarget = asBoolean(entry.getValue(), source, key, warnings, ignoreLivingTarget);
                case "removeseatentity" ->
                        removeSeatEntity = asBoolean(entry.getValue(), source, key, warnings, removeSeatEntity);
                case "destroyseatblock" ->
                        destroySeatBlock = asBoolean(entry.getValue(), source, key, warnings, destroySeatBlock);
                case "dropseatblock" ->
                        dropSeatBlock = asBoolean(entry.getValue(), source, key, warnings, dropSeatBlock);
                case "sittargetmode" ->
                        sitTargetMode = asMode(entry.getValue(), source, key, warnings, sitTargetMode);
                default -> warnings.add(source + ": 无法识别的选项 '" + key + "'，已忽略");
            }
        }

        return new OptionsPatch(ignoreLivingTarget, removeSeatEntity, destroySeatBlock, dropSeatBlock, sitTargetMode);
    }

    /** The first key that the main loop of {@link #parse} would also read as {@code name}. */
    private static JsonElement findKey(JsonObject root, String name) {
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            if (!entry.getKey().startsWith("_") && normalizeKey(entry.getKey()).equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static Boolean asBoolean(JsonElement value, String source, String key,
                                     List<String> warnings, Boolean fallback) {
        // Only real JSON booleans are accepted; the string "true" or the number 1 produces a
        // warning and the fallback.
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        warnings.add(source + ": 选项 '" + key + "' 必须是 true / false，已忽略");
        return fallback;
    }

    private static String asMode(JsonElement value, String source, String key,
                                 List<String> warnings, String fallback) {
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            // Input is trimmed and upper-cased with Locale.ROOT, so " whitelist " is stored as
            // "WHITELIST". Any other text, or a non-string, warns and keeps the fallback.
            String mode = value.getAsString().trim().toUpperCase(Locale.ROOT);
            if (mode.equals("WHITELIST") || mode.equals("BLACKLIST")) {
                return mode;
            }
        }
        warnings.add(source + ": 选项 '" + key + "' 只能是 \"WHITELIST\" 或 \"BLACKLIST\"，已忽略");
        return fallback;
    }

    /** 接受单个字符串或字符串数组，逐项规范化后追加到 out。 */
    private static void addStrings(JsonElement value, List<String> out, String source, String key,
                                   List<String> warnings) {
        // A missing or null list is skipped silently, unlike a wrong type, which warns.
        if (value == null || value.isJsonNull()) {
            return;
        }
        // A bare string is accepted as a one-item list.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            addOne(value.getAsString(), out, source, key, warnings);
            return;
        }
        if (!value.isJsonArray()) {
            warnings.add(source + ": '" + key + "' 必须是字符串或字符串数组，已忽略");
            return;
        }
        JsonArray array = value.getAsJsonArray();
        for (JsonElement element : array) {
            // Bad elements are skipped one by one, so ["minecraft:a", 5, "b"] still yields
            // minecraft:a and minecraft:b.
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                warnings.add(source + ": '" + key + "' 数组里含有非字符串条目，已忽略该条目");
                continue;
            }
            addOne(element.getAsString(), out, source, key, warnings);
        }
    }

    private static void addOne(String raw, List<String> out, String source, String key,
                               List<String> warnings) {
        String id = normalizeId(raw);
        // normalizeId returns null for blank text, e.g. "   ", "#" or "entity.".
        if (id == null) {
            warnings.add(source + ": '" + key + "' 里有空条目，已忽略");
            return;
        }
        out.add(id);
    }

    /**
     * 把规则里写的 id 写法规范化。纯文本处理，不解析出注册表对象。
     * <p>规范化规则：</p>
     * <ul>
     *   <li>去掉 {@code entity.} / {@code block.} 前缀；</li>
     *   <li>裸名（无 {@code :}，无 {@code .} 命名空间段）补 {@code minecraft:}；
     *     已含 {@code ns:path} 的 id 原样保留；</li>
     *   <li>{@code .} 分隔的 id（如 {@code chiefs_sofas.corner_seat}）转为 {@code ns:path}
     *     （仅当 id 无 {@code :} 且 {@code .} 两侧都非空时）；</li>
     *   <li>保留 {@code #}（方块/实体标签）前缀。</li>
     * </ul>
     */
    public static String normalizeId(String raw) {
        if (raw == null) {
            return null;
        }
        String id = raw.trim();
        if (id.isEmpty()) {
            return null;
        }
        if (id.charAt(0) == '#') {
            // Recurses on the part after '#', so "#entity.foo" becomes "#minecraft:foo".
            String tag = normalizeId(id.substring(1));
            return tag == null ? null : "#" + tag;
        }
        // Prefix matching is case-sensitive and runs after trimming: "Entity.foo" is not stripped
        // and becomes "Entity:foo" through the dot rule.
        if (id.startsWith("entity.")) {
            id = id.substring("entity.".length());
        } else if (id.startsWith("block.")) {
            id = id.substring("block.".length());
        }
        if (id.isEmpty()) {
            return null;
        }
        int colon = id.indexOf(':');
        // Only the first colon is looked at; "mod:" is returned unchanged with an empty path.
        if (colon >= 0) {
            if (colon == 0) {
                return "minecraft" + id; // 前导 ':'，如 ":foo" -> "minecraft:foo"
            }
            return id; // 已含 ns:path，原样保留
        }
        int dot = id.indexOf('.');
        // Splits at the first dot only when both sides are non-empty. "chiefs_sofas.corner_seat"
        // becomes "chiefs_sofas:corner_seat", "a.b.c" becomes "a:b.c", and "foo." becomes
        // "minecraft:foo.".
        if (dot > 0 && dot < id.length() - 1) {
            return id.substring(0, dot) + ":" + id.substring(dot + 1);
        }
        return "minecraft:" + id;
    }

    /** 规范化用于 options / 规则键名的 key：去掉下划线与连字符、转小写。 */
    public static String normalizeKey(String key) {
        // "Sit_Target-Mode" becomes "sittargetmode". Only underscores and hyphens are removed;
        // spaces and other characters stay.
        return key.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
    }
}
