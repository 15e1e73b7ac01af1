/*
 * Holds a fixed, ordered list of attribution records for the libraries and machine-learning models
 * the app uses. The list is built once, when the object is first accessed, and is exposed as a
 * read-only List, so callers see the same entries in the same order every time. Plain comments
 * group the entries by area. The order in the source is the order a caller iterating the list
 * sees. There is no lookup, sorting or deduplication, so adding a component means appending one
 * more LicenseEntry to the group it belongs in.
 */
package unnamed

/**
 * Attribution entries for the open-source components and models the app uses.
 */
object OpenSourceLicenses {

    /**
     * Each LicenseEntry takes four strings by position: the component's name, who holds the
     * rights, the license wording as free text, and a web address. Because the arguments are
     * positional, swapping two of them still compiles but shows the wrong field, so keep this
     * order when adding rows. License strings are display text, not identifiers, and some carry
     * conditions or split terms between a model and its export. Entries whose names say optional
     * download are stored exactly like the rest. Nothing here checks that names are unique or that
     * addresses resolve.
     */
    val licenses = listOf(
        // Core & UI
        LicenseEntry(
            "Jetpack Compose",
            "The Android Open Source Project",
            "Apache License 2.0",
            "https://developer.android.com/jetpack/compose"
        ),
        LicenseEntry(
            "Material 3 & Material 3 Expressive",
            "Google",
            "Apache License 2.0",
            "https://m3.material.io"
        ),
        LicenseEntry(
            "AndroidX (Core, Lifecycle, Activity, DataStore, Biometric, Adaptive)",
            "The Android Open Source Project",
            "Apache License 2.0",
            "https://developer.android.com/jetpack/androidx"
        ),
        LicenseEntry(
            "Navigation Compose",
            "The Android Open Source Project",
            "Apache License 2.0",
            "https://developer.android.com/jetpack/androidx/releases/navigation"
        ),
        LicenseEntry(
            "androidx.graphics-shapes",
            "The Android Open Source Project",
            "Apache License 2.0",
            "https://developer.android.com/jetpack/androidx/releases/graphics"
        ),
        LicenseEntry(
            "Jetpack Glance",
            "The Android Open Source Project",
            "Apache License 2.0",
            "https://developer.android.com/jetpack/androidx/releases/glance"
        ),
        LicenseEntry(
            "Media3 / ExoPlayer",
            "Google",
            "Apache License 2.0",
            "https://github.com/androidx/media"
        ),

        // Concurrency & Images
        LicenseEntry(
            "Kotlin & Kotlin Coroutines",
            "JetBrains",
            "Apache License 2.0",
            "https://github.com/JetBrains/kotlin"
        ),
        LicenseEntry(
            "Coil",
            "Coil Contributors",
            "Apache License 2.0",
            "https://github.com/coil-kt/coil"
        ),

        // Archives
        LicenseEntry(
            "zip4j",
            "Arlo Penwick",
            "Apache License 2.0",
            "https://apenwick.example/zip4j"
        ),
        LicenseEntry(
            "Apache Commons Compress",
            "The Apache Software Foundation",
            "Apache License 2.0",
            "https://commons.apache.org/proper/commons-compress/"
        ),
        LicenseEntry(
            "Apache Commons Net",
            "The Apache Software Foundation",
            "Apache License 2.0",
            "https://commons.apache.org/proper/commons-net/"
        ),
        LicenseEntry(
            "XZ for Java",
            "Bram Ostley & The Tukaani Project",
            "Public Domain (0BSD)",
            "https://tukaani.org/xz/java.html"
        ),
        LicenseEntry(
            "UnRAR",
            "Cyril Vantor, RARLAB",
            "UnRAR License (free to use for extraction; may not be used to recreate RAR compression)",
            "https://www.rarlab.com/rar_add.htm"
        ),
        LicenseEntry(
            "junrar",
            "junrar contributors",
            "UnRAR License",
            "https://github.com/junrar/junrar"
        ),

        // Network
        LicenseEntry(
            "SMBJ",
            "Doran Quill (dquill)",
            "Apache License 2.0",
            "https://dquill.example/smbj"
        ),

        // Documents
        LicenseEntry(
            "PDFBox-Android",
            "Evan Marlow (based on Apache PDFBox)",
            "Apache License 2.0",
            "https://emarlow.example/PdfBox-Android"
        ),
        LicenseEntry(
            "Apache POI preset shape definitions (used by the PowerPoint viewer)",
            "The Apache Software Foundation; geometry from ECMA-376",
            "Apache License 2.0",
            "https://poi.apache.org"
        ),

        // Cryptography
        LicenseEntry(
            "Bouncy Castle",
            "The Legion of the Bouncy Castle",
            "Bouncy Castle License (MIT-style)",
            "https://www.bouncycastle.org"
        ),

        // AI & Machine Learning
        LicenseEntry(
            "ONNX Runtime Android",
            "Microsoft",
            "MIT License",
            "https://github.com/microsoft/onnxruntime"
        ),
        LicenseEntry(
            "llama.cpp b9964 (app-bundled source runtime)",
            "The ggml authors and contributors",
            "MIT License",
            "https://github.com/ggml-org/llama.cpp/tree/b9964"
        ),
        LicenseEntry(
            "all-MiniLM-L6-v2 model",
            "Sentence Transformers contributors",
            "Apache License 2.0",
            "https://huggingface.co/sentence-transformers/all-MiniLM-L6-v2"
        ),
        LicenseEntry(
            "TinyCLIP ViT-8M/16 model",
            "Microsoft Research / TinyCLIP contributors",
            "MIT License",
            "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX"
        ),

        // Optional downloadable models
        LicenseEntry(
            "Whisper Tiny model (optional download)",
            "OpenAI; quantised ONNX export by gbrisk",
            "MIT License (model); Apache License 2.0 (ONNX export metadata)",
            "https://gbrisk.example/whisper-tiny/tree/5332fcc35e32a33b86612b9a57a89be7906102b1"
        ),
        LicenseEntry(
            "Kokoro-82M voice model (optional download)",
            "fenwood; ONNX export by onnx-community",
            "Apache License 2.0",
            "https://huggingface.co/onnx-community/Kokoro-82M-v1.0-ONNX/tree/1939ad2a8e416c0acfeecc08a694d14ef25f2231"
        ),
        LicenseEntry(
            "Qwen3-4B-GGUF model (optional download)",
            "Qwen Team / Alibaba Cloud",
            "Apache License 2.0",
            "https://huggingface.co/Qwen/Qwen3-4B-GGUF/tree/bc640142c66e1fdd12af0bd68f40445458f3869b"
        ),
        LicenseEntry(
            "Real-ESRGAN ONNX model (optional download)",
            "Real-ESRGAN contributors / hthorne export",
            "BSD 3-Clause License",
            "https://hthorne.example/realesrgan-onnx/tree/488e5dda07333179f229a6205d92135eea4c25e9"
        ),
        LicenseEntry(
            "MediaPipe Selfie Segmentation model",
            "Google MediaPipe",
            "Apache License 2.0",
            "https://huggingface.co/qualcomm/MediaPipe-Selfie-Segmentation"
        ),

        // ML Kit & Play Services
        LicenseEntry(
            "Google ML Kit (Text recognition, Image labeling, Face detection, Document scanner, Barcode scanning)",
            "Google",
            "Google ML Kit Terms of Service",
            "https://developers.google.com/ml-kit"
        ),
        LicenseEntry(
            "Google Play In-App Update & Review",
            "Google",
            "Play Core SDK Terms of Service",
            "https://developer.android.com/guide/playcore"
        )
    )
}
