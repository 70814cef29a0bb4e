package com.tordetia.app.llm

/**
 * Registry of the on-device GGUF models, one per ability tier:
 *
 *   Scout   · Qwen3-0.6B   (materials-1)
 *   Scholar · Gemma-3-1b   (materials-2)
 *   Sage    · Qwen3-1.7B   (materials-3)
 *
 * Each entry is pinned to a repository revision and the SHA256 of its file.
 *
 * Recommendation is by device capability (RAM and free disk), not by the
 * path the user selected.
 */
object LlmCatalog {

    // --- Scout ---
    val MATERIALS_1 = LlmModel(
        id = "materials-1",
        name = "Scout",
        repo = "bartowski/Qwen_Qwen3-0.6B-GGUF",
        file = "Qwen_Qwen3-0.6B-Q4_K_M.gguf",
        sizeBytes = 484_220_320L,
        minRamMb = 1200L,
        gated = false,
        isReasoning = true,
        contextWindow = 4096,
        revision = "60b85c0e3d8fe0f6474f406922a26d12aca4550d",
        sha256 = "9acfc1e001311f34b4252001b626f2e466d592a42065f66571bff3790d4e1b14",
    )

    // --- Scholar ---
    val MATERIALS_2 = LlmModel(
        id = "materials-2",
        name = "Scholar",
        repo = "bartowski/google_gemma-3-1b-it-GGUF",
        file = "google_gemma-3-1b-it-Q4_K_M.gguf",
        sizeBytes = 806_058_496L,
        minRamMb = 1800L,
        gated = false,
        contextWindow = 4096,
        revision = "116f76234503685a98f572982177b11d44ec8ff1",
        sha256 = "12bf0fff8815d5f73a3c9b586bd8fee8e7b248c935de70dec367679873d0f29d",
    )

    // --- Sage ---
    val MATERIALS_3 = LlmModel(
        id = "materials-3",
        name = "Sage",
        repo = "bartowski/Qwen_Qwen3-1.7B-GGUF",
        file = "Qwen_Qwen3-1.7B-Q4_K_M.gguf",
        sizeBytes = 1_282_439_584L,
        minRamMb = 2400L,
        gated = false,
        isReasoning = true,
        contextWindow = 4096,
        revision = "dcb19155b962dbb6389f4691a982043a8e651022",
        sha256 = "72c5c3cb38fa32d5256e2fe30d03e7a64c6c79e668ad84057e3bd66e250b24fb",
    )

    /**
     * Ordered by ability, descending: Sage → Scholar → Scout.
     */
    val BY_ABILITY = listOf(MATERIALS_3, MATERIALS_2, MATERIALS_1)

    /** All available models, in the same order as [BY_ABILITY]. */
    val ALL = BY_ABILITY

    /**
     * Returns null for an id not in the catalog. Ids are distinct, so the first match is the only
     * one.
     */
    fun byId(id: String): LlmModel? = ALL.find { it.id == id }

    /**
     * Capability-first pick: the first model in ability order that is ungated,
     * allowed, and fits both the device's RAM and its free disk.
     */
    fun recommendedFor(
        ramMb: Long,
        freeDiskMb: Long,
        allowed: Set<String> = ALL.map { it.id }.toSet(),
    ): LlmModel? = ALL
        .filter { !it.gated }
        .filter { it.id in allowed }
        .filter { it.minRamMb <= ramMb }
        .filter { it.sizeBytes / (1024 * 1024) <= freeDiskMb }
        .firstOrNull()

    /**
     * The model the app actually runs.
     *
     * A model is runnable only if its id is in [verifiedIds].
     * Order: the user's explicit pick if it is verified → else the primary
     * download if verified → else the top of BY_ABILITY that is verified.
     * Returns null when nothing is verified.
     */
    fun resolveLocalModel(
        selectedId: String?,
        primaryDownloadedId: String?,
        verifiedIds: Set<String>,
        ramMb: Long,
    ): LlmModel? {
        // An explicit pick wins whenever it is verified, even if its minRamMb exceeds ramMb. An
        // unknown or unverified id falls through to the ranked candidates.
        selectedId?.let { id ->
            byId(id)?.takeIf { it.id in verifiedIds }?.let { return it }
        }
        // The primary download is ranked first, followed by every model in ability order.
        val candidates = buildList {
            // A null or unknown primary id adds nothing. distinctBy keeps the first occurrence, so
            // the primary stays ahead of its duplicate from ALL.
            primaryDownloadedId?.let(::byId)?.let(::add)
            // Appending every model keeps all verified ones as candidates. For example, with
            // primary materials-1, verified {materials-1, materials-3} and ramMb 2000, the
            // candidates are [materials-1, materials-3], and materials-1 is chosen because 1200 ≤
            // 2000. With ramMb 1000 none fits, and the fallback still returns materials-1.
            addAll(ALL)
        }.distinctBy { it.id }.filter { it.id in verifiedIds }
        // Prefer a verified model that fits the device's RAM; otherwise fall back
        // to the first verified candidate.
        return candidates.firstOrNull { it.minRamMb <= ramMb }
            ?: candidates.firstOrNull()
    }
}
