/*
 * Holds a fixed registry of feature descriptors, one per ModelId. Each descriptor bundles display
 * text, provenance strings, capabilities and availability, and packs with downloads also carry
 * artifacts with pinned download locations and digests. The descriptors are plain vals built when
 * the object initialises. entryFor maps every ModelId constant to one of them, catalog builds the
 * full list from ModelId.entries on first read, and entriesForSlot filters that list by
 * FeatureGroup. Only six descriptors carry a non-null slot, so slot queries only ever see those
 * six. The object keeps no mutable state of its own, so every caller shares the same descriptor
 * instances.
 */
package unnamed

/**
 * A Kotlin object, so its vals are built once, in declaration order, when the object is first
 * touched, before any caller can reach catalog, entryFor or entriesForSlot. Initialisers may call
 * voiceArtifact even though it is declared last, because that function reads no object state. A
 * descriptor val reached through a function before its own initialiser had run would still be
 * null.
 */
object FeatureCatalog {

    /**
     * PDF assistant descriptor and the only one in FeatureGroup.PDF_ASSISTANT, so
     * entriesForSlot(PDF_ASSISTANT) returns just this entry. Its one artifact declares
     * 1,117,320,736 bytes (about 1.04 GiB), the largest in the catalog. The same pinned revision
     * string appears in upstreamUrl, modelVersion and the artifact URL, so changing one without
     * the others leaves the shown version out of step with the file fetched. Only this descriptor
     * and qwenSmallChat set defaultRuntime; every other descriptor takes the constructor default.
     */
    val qwenLocalChat = FeatureDescriptor(
        id = ModelId.QWEN_LOCAL_CHAT,
        displayName = "Qwen2.5 1.5B local PDF chat",
        detail = "Retrieve bounded PDF passages and generate locally with the smaller official Qwen2.5 1.5B model and bundled llama.cpp runtime.",
        source = ModelSource.MODEL_PACK,
        slot = FeatureGroup.PDF_ASSISTANT,
        capabilities = setOf(Capability.PDF_RETRIEVAL_CHAT, Capability.LOCAL_TEXT_GENERATION),
        upstreamName = "Qwen/Qwen2.5-1.5B-Instruct-GGUF",
        upstreamUrl = "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/tree/91cad51170dc346986eccefdc2dd33a9da36ead9",
        modelVersion = "91cad51170dc346986eccefdc2dd33a9da36ead9",
        license = "Apache-2.0",
        privacy = "PDF text, embeddings, prompts, and generated tokens stay on this device.",
        warning = "ARM64 only. Requires the source-vendored llama.cpp b9964 runtime, the separate MiniLM retrieval model, a 6 GB-class device, and sufficient private storage. Context is capped at 4,096 tokens and generation defaults to 512 tokens.",
        defaultRuntime = ModelSource.SYSTEM_OR_BUNDLED_RUNTIME,
        availability = AvailabilityInfo(
            Availability.DEVICE_GATED,
            "Available on compatible 6 GB-class ARM64 devices after the model and required retrieval model are verified."
        ),
        modelFiles = listOf(
            PluginArtifact(
                "qwen2.5-1.5b-instruct-q4_k_m.gguf",
                1117320736L,
                "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/91cad51170dc346986eccefdc2dd33a9da36ead9/qwen2.5-1.5b-instruct-q4_k_m.gguf",
                "6a1a2eb6d15622bf3c96857206351ba97e1af16c30d7a74ee38970e434e9407e"
            )
        )
    )

    /**
     * Companion-app entry: source COMPANION_APP, slot VIDEO_PLAYBACK and no modelFiles, so it
     * takes the constructor default for the artifact list and names nothing to download or verify.
     * modelVersion is a descriptive label rather than a revision string. Availability is AVAILABLE
     * with no device gate; the reason text ties it to the other package being installed, which
     * this object does not check.
     */
    val vlcCompanion = FeatureDescriptor(
        id = ModelId.VLC_COMPANION,
        displayName = "VLC companion",
        detail = "Open a selected video explicitly in the installed VLC Android app.",
        source = ModelSource.COMPANION_APP,
        slot = FeatureGroup.VIDEO_PLAYBACK,
        capabilities = setOf(Capability.EXTERNAL_VIDEO_PLAYBACK),
        upstreamName = "VideoLAN VLC for Android",
        upstreamUrl = "https://www.videolan.org/vlc/download-android.html",
        modelVersion = "Installed companion app",
        license = "GPL-2.0-or-later",
        privacy = "Fylo grants VLC read access only to the content URI explicitly handed off.",
        warning = "VLC is a separate app. Availability and codecs depend on the installed VLC version.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "Available when the VLC Android package is installed."
        )
    )

    /**
     * Image-search pack for FeatureGroup.IMAGE_SEARCH with three artifacts: the model plus
     * vocab.json and merges.txt, totalling 24,281,512 + 862,328 + 524,619 = 25,668,459 bytes. The
     * availability text says "all three files", so adding or dropping an artifact means changing
     * that sentence too. The first argument, tinyclip_int8.onnx, differs from the last segment of
     * its URL, model_int8.onnx, so that name is set here rather than taken from the download path.
     */
    val tinyClipImageSearch = FeatureDescriptor(
        id = ModelId.TINYCLIP_IMAGE_SEARCH,
        displayName = "TinyCLIP image search",
        detail = "Private text-to-image semantic search over a bounded local image index.",
        source = ModelSource.MODEL_PACK,
        slot = FeatureGroup.IMAGE_SEARCH,
        capabilities = setOf(Capability.SEMANTIC_IMAGE_SEARCH),
        upstreamName = "onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX",
        upstreamUrl = "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX/tree/9463a9c508a344c837ffefe9d724f3827bf2dc79",
        modelVersion = "9463a9c508a344c837ffefe9d724f3827bf2dc79",
        license = "MIT",
        privacy = "Image pixels and the bounded embedding index stay in app-private storage.",
        warning = "ARM64 only. Search is approximate, capped at 15,000 local images (fewer on phones with less memory), and requires separate AI-indexing consent.",
        availability = AvailabilityInfo(
            Availability.DEVICE_GATED,
            "Available on ARM64 after all three files are verified and indexing consent is on."
        ),
        modelFiles = listOf(
            PluginArtifact(
                "tinyclip_int8.onnx",
                24281512L,
                "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX/resolve/9463a9c508a344c837ffefe9d724f3827bf2dc79/onnx/model_int8.onnx",
                "844d1a46ab18acf50c989e541b12fe3b6dc7f8d6004725b4e992d142788e0600"
            ),
            PluginArtifact(
                "vocab.json",
                862328L,
                "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX/resolve/9463a9c508a344c837ffefe9d724f3827bf2dc79/vocab.json",
                "5047b556ce86ccaf6aa22b3ffccfc52d391ea4accdab9c2f2407da5b742d4363"
            ),
            PluginArtifact(
                "merges.txt",
                524619L,
                "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX/resolve/9463a9c508a344c837ffefe9d724f3827bf2dc79/merges.txt",
                "9fd691f7c8039210e0fced15865466c65820d09b63988b0174bfe25de299051a"
            )
        )
    )

    /**
     * Enhancement pack for FeatureGroup.IMAGE_ENHANCEMENT with a single 4,871,181-byte artifact.
     * It is the only MODEL_PACK descriptor whose availability is AVAILABLE rather than
     * DEVICE_GATED. realCuganAlternative, gfpganAlternative and codeFormerAlternative copy its
     * upstreamName, upstreamUrl, modelVersion and license as separate literals, so a revision bump
     * here has to be repeated in all three.
     */
    val realEsrganEnhancer = FeatureDescriptor(
        id = ModelId.REAL_ESRGAN,
        displayName = "Real-ESRGAN enhancer",
        detail = "Tiled local ONNX super-resolution with guarded 2×, 3×, 4×, and 8× output.",
        source = ModelSource.MODEL_PACK,
        slot = FeatureGroup.IMAGE_ENHANCEMENT,
        capabilities = setOf(Capability.IMAGE_SUPER_RESOLUTION),
        upstreamName = "Heliosoph/realesrgan-onnx",
        upstreamUrl = "https://huggingface.co/Heliosoph/realesrgan-onnx/tree/488e5dda07333179f229a6205d92135eea4c25e9",
        modelVersion = "488e5dda07333179f229a6205d92135eea4c25e9",
        license = "BSD-3-Clause",
        privacy = "Selected image pixels and enhanced output stay on this device.",
        warning = "Cannot restore details absent from the source. Large outputs and 8× are guarded by memory limits.",
        availability = AvailabilityInfo(Availability.AVAILABLE, "Available after the pinned ONNX model is verified."),
        modelFiles = listOf(
            PluginArtifact(
                "realesr-general-x4v3.onnx",
                4871181L,
                "https://huggingface.co/Heliosoph/realesrgan-onnx/resolve/488e5dda07333179f229a6205d92135eea4c25e9/realesr-general-x4v3.onnx",
                "09b757accd747d7e423c1d352b3e8f23e77cc5742d04bae958d4eb8082b76fa4"
            )
        )
    )

    /**
     * Cutout pack for FeatureGroup.BACKGROUND_REMOVAL, carrying two capabilities. Its single
     * artifact is a 40,435,749-byte zip archive. It is the only download URL in the catalog not on
     * the model hub host used by the other packs. The revision in upstreamUrl and modelVersion
     * therefore does not appear in the artifact URL, which pins a release path instead.
     * fastSamAlternative duplicates its provenance strings and capabilities.
     */
    val mobileSamCutout = FeatureDescriptor(
        id = ModelId.MOBILE_SAM,
        displayName = "MobileSAM object cutout",
        detail = "Tap an object to segment it and remove the background around that object locally.",
        source = ModelSource.MODEL_PACK,
        slot = FeatureGroup.BACKGROUND_REMOVAL,
        capabilities = setOf(Capability.ARBITRARY_OBJECT_SEGMENTATION, Capability.BACKGROUND_REMOVAL),
        upstreamName = "MobileSAM / Qualcomm AI Hub ONNX export",
        upstreamUrl = "https://huggingface.co/qualcomm/MobileSam/tree/b392aafec12010e4b23fd4c3339725141da09d58",
        modelVersion = "b392aafec12010e4b23fd4c3339725141da09d58",
        license = "Apache-2.0 repository; SA-1B-derived model provenance disclosed",
        privacy = "Selected image pixels, point prompts, embeddings, masks, and cutouts stay on this device.",
        warning = "ARM64 high-memory devices only. Inference is serialized, input is bounded to 1024×1024, and quality depends on the selected point.",
        availability = AvailabilityInfo(
            Availability.DEVICE_GATED,
            "Compiled ONNX handler is available only on ARM64 devices with at least 6 GB physical RAM that are not low-RAM devices."
        ),
        modelFiles = listOf(
            PluginArtifact(
                "mobilesam-onnx-float.zip",
                40435749L,
                "https://qaihub-public-assets.s3.us-west-2.amazonaws.com/qai-hub-models/models/mobilesam/releases/v0.57.3/mobilesam-onnx-float.zip",
                "15fda01cce0f3799e3a4ffe7cb606e6cf1ce2f345f41d4d52445ff1d9e3bac9f"
            )
        )
    )

    /**
     * Voice-search pack and the only descriptor in FeatureGroup.VOICE_SEARCH. Its three artifacts
     * total 10,124,910 + 30,460,101 + 1,036,584 = 41,621,595 bytes. vocab.json passes gitBlobSha1
     * by name and leaves out the fourth positional digest, so it is pinned by a different kind of
     * hash than the two ONNX files. All three file names reappear in whisperSmall, and vocab.json
     * also appears in tinyClipImageSearch, so a file name alone does not identify an artifact
     * across descriptors.
     */
    val whisperTinyVoiceSearch = FeatureDescriptor(
        id = ModelId.WHISPER_TINY,
        displayName = "Whisper Tiny voice search",
        detail = "Record a short query, transcribe it offline, and place the text into file search.",
        source = ModelSource.MODEL_PACK,
        slot = FeatureGroup.VOICE_SEARCH,
        capabilities = setOf(Capability.OFFLINE_SPEECH_TO_TEXT, Capability.VOICE_SEARCH),
        upstreamName = "openai/whisper-tiny via Xenova quantized ONNX export",
        upstreamUrl = "https://huggingface.co/Xenova/whisper-tiny/tree/5332fcc35e32a33b86612b9a57a89be7906102b1",
        modelVersion = "5332fcc35e32a33b86612b9a57a89be7906102b1",
        license = "MIT implementation; Apache-2.0 model/export metadata",
        privacy = "Microphone PCM, log-Mel features, tokens, and transcription stay on this device and are not retained after the query.",
        warning = "ARM64 only. English, short-query, greedy decoding is intentionally bounded and may be inaccurate in noise or for names.",
        availability = AvailabilityInfo(
            Availability.DEVICE_GATED,
            "Compiled offline handler is available on compatible ARM64 devices after all pinned files verify."
        ),
        modelFiles = listOf(
            PluginArtifact(
                "encoder_model_quantized.onnx",
                10124910L,
                "https://huggingface.co/Xenova/whisper-tiny/resolve/5332fcc35e32a33b86612b9a57a89be7906102b1/onnx/encoder_model_quantized.onnx",
                "fd9d995b9dcb0520f0dbf6cf68651af639fc385f594d9d876e69ca2802dc438e"
            ),
            PluginArtifact(
                "decoder_model_quantized.onnx",
                30460101L,
                "https://huggingface.co/Xenova/whisper-tiny/resolve/5332fcc35e32a33b86612b9a57a89be7906102b1/onnx/decoder_model_quantized.onnx",
                "d1ac41063dd0a01d278dca49214ff8ce1b930cc9e34e2881c56a79a428650534"
            ),
            PluginArtifact(
                "vocab.json",
                1036584L,
                "https://huggingface.co/Xenova/whisper-tiny/resolve/5332fcc35e32a33b86612b9a57a89be7906102b1/vocab.json",
                gitBlobSha1 = "90e797dd4fd05d9dea443d702ca06be2463c5f2f"
            )
        )
    )

    /**
     * First of the BUILT_IN_FEATURE descriptors. slot is null, so entriesForSlot never returns it
     * for any group, and entryPoint is set explicitly; the six slotted descriptors above leave
     * entryPoint at the constructor default. It lists no modelFiles, so it names nothing to
     * download.
     */
    val googleDrive = FeatureDescriptor(
        id = ModelId.GOOGLE_DRIVE,
        displayName = "Google Drive",
        detail = "Choose Drive folders through Android and connect when native access is available.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.GOOGLE_DRIVE_ACCESS),
        upstreamName = "Fylo Google Identity Services and Drive REST integration",
        upstreamUrl = "https://developers.google.com/drive/api/guides/about-sdk",
        modelVersion = "Current source build",
        license = "Fylo source; Google APIs terms apply to the service",
        privacy = "Fylo requests limited Drive file access only after the user chooses to connect.",
        warning = "Native Drive access is being improved for a future update. Android's system folder picker remains available.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "Built into Fylo with system folder access available now."
        )
    )

    /**
     * Built-in OCR entry shaped like googleDrive: no slot, OPEN_FEATURE and no artifacts.
     * LOCAL_OCR also appears on layoutLmv3Alternative, so a filter by that capability would match
     * both.
     */
    val aiOcr = FeatureDescriptor(
        id = ModelId.AI_OCR,
        displayName = "AI OCR",
        detail = "Search text detected locally in accessible images with bounded ML Kit OCR.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.LOCAL_OCR),
        upstreamName = "Fylo OcrSearchEngine using Google ML Kit Text Recognition",
        upstreamUrl = "https://developers.google.com/ml-kit/vision/text-recognition/v2/android",
        modelVersion = "Current source build",
        license = "Fylo source; Google ML Kit SDK terms apply",
        privacy = "Selected accessible image pixels are analyzed on-device; OCR queries and results are not uploaded by Fylo.",
        warning = "Search is bounded, quality depends on image clarity and language support, and inaccessible or oversized files may be skipped.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "Built into Advanced Search; no separate plugin download or enable switch is required."
        )
    )

    /**
     * One of two descriptors using CONTEXTUAL_FEATURE, the other being markdownViewer; every other
     * slot-less entry uses OPEN_FEATURE. Its texts describe a feature reached from an opened
     * archive. ARCHIVE_PREVIEW appears on no other descriptor.
     */
    val zipPreview = FeatureDescriptor(
        id = ModelId.ZIP_PREVIEW,
        displayName = "ZIP Preview",
        detail = "Inspect bounded ZIP metadata and entries before choosing safe extraction.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.CONTEXTUAL_FEATURE,
        capabilities = setOf(Capability.ARCHIVE_PREVIEW),
        upstreamName = "Fylo ArchivePreviewReader, ArchiveExtractor, and Android ZIP APIs",
        upstreamUrl = "https://developer.android.com/reference/java/util/zip/ZipFile",
        modelVersion = "Current source build",
        license = "Fylo source and Android platform APIs",
        privacy = "Archive metadata and entry names are read locally only after the user opens a supported archive.",
        warning = "Preview and extraction apply bounded entry, filename, expanded-size, and path-safety checks. Non-ZIP formats expose guarded extraction without claiming a ZIP-style entry listing.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "Built into supported archive file opening; no download or enable switch is required."
        )
    )

    /**
     * Contextual like zipPreview, and its warning states that the viewer is reached from file
     * context rather than from the catalog. Its AvailabilityInfo is written on one line but is
     * built with the same two arguments as the others.
     */
    val markdownViewer = FeatureDescriptor(
        id = ModelId.MARKDOWN_VIEWER,
        displayName = "Markdown Viewer",
        detail = "Preview, inspect source, edit, and save local .md and .markdown files.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.CONTEXTUAL_FEATURE,
        capabilities = setOf(Capability.MARKDOWN_VIEWING),
        upstreamName = "Fylo MarkdownViewerScreen",
        upstreamUrl = "https://spec.commonmark.org/",
        modelVersion = "Current source build",
        license = "Fylo source",
        privacy = "Markdown content stays on-device and is opened only when the user selects a supported file.",
        warning = "The viewer opens in file context; the catalog cannot choose a document on the user's behalf. Rendering supports Fylo's bounded Markdown subset.",
        availability = AvailabilityInfo(Availability.AVAILABLE, "Built into file opening for .md and .markdown files.")
    )

    /**
     * Network-storage entry: built-in, slot-less and OPEN_FEATURE, with no artifacts.
     * NETWORK_STORAGE is carried by no other descriptor.
     */
    val nasCompanion = FeatureDescriptor(
        id = ModelId.NAS_COMPANION,
        displayName = "NAS Companion",
        detail = "Connect to SMB, FTP, WebDAV, Nextcloud, and compatible NAS storage.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.NETWORK_STORAGE),
        upstreamName = "Fylo NetworkRepository and encrypted connection store",
        upstreamUrl = "https://www.rfc-editor.org/rfc/rfc4918",
        modelVersion = "Current source build",
        license = "Fylo source; server software terms remain separate",
        privacy = "Connection credentials are encrypted at rest; remote paths and file bytes go only to the server the user configures.",
        warning = "Server compatibility, permissions, throughput, and available protocol features depend on the selected NAS or cloud service. HTTPS is the default for WebDAV.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "Built into Network with SMB, FTP, WebDAV, Nextcloud, and NAS-compatible connection flows."
        )
    )

    /**
     * Alternative entry that copies mobileSamCutout's upstreamName, upstreamUrl, modelVersion,
     * license and both capabilities as separate literals, with no modelFiles of its own. Its
     * availability is AVAILABLE while mobileSamCutout is DEVICE_GATED. The device requirement here
     * is stated only in the warning and reason strings, not in the Availability value.
     */
    val fastSamAlternative = FeatureDescriptor(
        id = ModelId.FAST_SAM,
        displayName = "FastSAM alternative: MobileSAM cutout",
        detail = "Open Fylo's vetted MobileSAM workflow to tap an object and create a local cutout; no FastSAM code or weights are included.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.ARBITRARY_OBJECT_SEGMENTATION, Capability.BACKGROUND_REMOVAL),
        upstreamName = "MobileSAM / Qualcomm AI Hub ONNX export",
        upstreamUrl = "https://huggingface.co/qualcomm/MobileSam/tree/b392aafec12010e4b23fd4c3339725141da09d58",
        modelVersion = "b392aafec12010e4b23fd4c3339725141da09d58",
        license = "Apache-2.0 repository; SA-1B-derived model provenance disclosed",
        privacy = "Selected image pixels, tap prompts, embeddings, masks, and cutouts stay on this device.",
        warning = "This is the MobileSAM alternative, not FastSAM. It requires the separate verified MobileSAM model pack and a compatible high-memory ARM64 device.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The source-compiled MobileSAM integration is available; its model installation and device gates still apply."
        )
    )

    /**
     * Portrait cutout alternative carrying BACKGROUND_REMOVAL only, unlike mobileSamCutout's pair.
     * It lists no modelFiles for the upstream revision it names, and because slot is null it stays
     * out of entriesForSlot(BACKGROUND_REMOVAL).
     */
    val biRefNetAlternative = FeatureDescriptor(
        id = ModelId.BIREFNET,
        displayName = "BiRefNet alternative: portrait cutout",
        detail = "Open Fylo's local portrait cutout workflow; no BiRefNet code or weights are included.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.BACKGROUND_REMOVAL),
        upstreamName = "Google MediaPipe Selfie Segmentation via Qualcomm AI Hub ONNX export",
        upstreamUrl = "https://huggingface.co/qualcomm/MediaPipe-Selfie-Segmentation/tree/07d639693e7021065845be1235ae33310ace320a",
        modelVersion = "07d639693e7021065845be1235ae33310ace320a",
        license = "Apache-2.0",
        privacy = "Selected portrait pixels, masks, and transparent output stay on this device.",
        warning = "Portrait/person segmentation only; it is not general-purpose high-quality matting. This alternative does not contain or claim BiRefNet code or weights.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The source-compiled portrait-only MediaPipe workflow is available after its verified model data is installed."
        )
    )

    /**
     * First of three generic-enhancer alternatives, with gfpganAlternative and
     * codeFormerAlternative. They share source, entryPoint, capability, provenance strings,
     * license, privacy and availability, all copied from realEsrganEnhancer. They differ in id,
     * displayName and detail, and this one also has its own warning.
     */
    val realCuganAlternative = FeatureDescriptor(
        id = ModelId.REAL_CUGAN,
        displayName = "Real-CUGAN alternative: generic enhancer",
        detail = "Open generic local Real-ESRGAN enhancement; it is not anime-specialized and includes no Real-CUGAN code or weights.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.IMAGE_SUPER_RESOLUTION),
        upstreamName = "Heliosoph/realesrgan-onnx",
        upstreamUrl = "https://huggingface.co/Heliosoph/realesrgan-onnx/tree/488e5dda07333179f229a6205d92135eea4c25e9",
        modelVersion = "488e5dda07333179f229a6205d92135eea4c25e9",
        license = "BSD-3-Clause",
        privacy = "Selected image pixels and enhanced output stay on this device.",
        warning = "Generic enhancement only. It makes no anime-specialized claim and cannot recover detail absent from the source.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The source-compiled Real-ESRGAN workflow is available after its pinned model verifies."
        )
    )

    /**
     * Matches realCuganAlternative except for id, name and detail text. Its warning is word for
     * word the one codeFormerAlternative uses, so edits to that text belong in both.
     */
    val gfpganAlternative = FeatureDescriptor(
        id = ModelId.GFPGAN,
        displayName = "GFPGAN alternative: generic enhancer",
        detail = "Open generic local Real-ESRGAN enhancement; it does not reconstruct faces or recover identity and includes no GFPGAN code or weights.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.IMAGE_SUPER_RESOLUTION),
        upstreamName = "Heliosoph/realesrgan-onnx",
        upstreamUrl = "https://huggingface.co/Heliosoph/realesrgan-onnx/tree/488e5dda07333179f229a6205d92135eea4c25e9",
        modelVersion = "488e5dda07333179f229a6205d92135eea4c25e9",
        license = "BSD-3-Clause",
        privacy = "Selected image pixels and enhanced output stay on this device.",
        warning = "Generic enhancement only. It is not face reconstruction, cannot recover identity, and cannot restore detail absent from the source.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The source-compiled Real-ESRGAN workflow is available after its pinned model verifies."
        )
    )

    /**
     * Last of the three enhancer alternatives. entriesForSlot(IMAGE_ENHANCEMENT) still returns
     * only realEsrganEnhancer, because all three alternatives leave slot null.
     */
    val codeFormerAlternative = FeatureDescriptor(
        id = ModelId.CODEFORMER,
        displayName = "CodeFormer alternative: generic enhancer",
        detail = "Open generic local Real-ESRGAN enhancement; it does not reconstruct faces or recover identity and includes no CodeFormer code or weights.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.IMAGE_SUPER_RESOLUTION),
        upstreamName = "Heliosoph/realesrgan-onnx",
        upstreamUrl = "https://huggingface.co/Heliosoph/realesrgan-onnx/tree/488e5dda07333179f229a6205d92135eea4c25e9",
        modelVersion = "488e5dda07333179f229a6205d92135eea4c25e9",
        license = "BSD-3-Clause",
        privacy = "Selected image pixels and enhanced output stay on this device.",
        warning = "Generic enhancement only. It is not face reconstruction, cannot recover identity, and cannot restore detail absent from the source.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The source-compiled Real-ESRGAN workflow is available after its pinned model verifies."
        )
    )

    /**
     * Document-search alternative with two capabilities: LOCAL_DOCUMENT_UNDERSTANDING, which
     * appears nowhere else, and LOCAL_OCR. modelVersion joins a build label and a retrieval-model
     * revision in one string. upstreamUrl points at that retrieval model, which has no descriptor
     * or artifact list in this object.
     */
    val layoutLmv3Alternative = FeatureDescriptor(
        id = ModelId.LAYOUTLMV3,
        displayName = "LayoutLMv3 alternative: document search",
        detail = "Use bounded local OCR/PDF/Office parsing with MiniLM search; no LayoutLMv3 code or weights are included.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.LOCAL_DOCUMENT_UNDERSTANDING, Capability.LOCAL_OCR),
        upstreamName = "Fylo bounded parsers, PDFBox-Android, ML Kit OCR, and sentence-transformers/all-MiniLM-L6-v2",
        upstreamUrl = "https://huggingface.co/sentence-transformers/all-MiniLM-L6-v2/tree/1110a243fdf4706b3f48f1d95db1a4f5529b4d41",
        modelVersion = "Current source build; MiniLM 1110a243fdf4706b3f48f1d95db1a4f5529b4d41",
        license = "Fylo source; Apache-2.0 PDFBox/MiniLM; Google ML Kit SDK terms",
        privacy = "Bounded document text, OCR results, embeddings, and search queries stay on this device.",
        warning = "This is bounded text/OCR retrieval, not layout-aware table, form, key-value, or spatial document understanding. It contains no LayoutLMv3 code or weights.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The source-compiled local Search and PDF workflows are available; optional MiniLM data is installed separately."
        )
    )

    /**
     * Risk-scanner alternative. It and clamAvAlternative share every field except id, displayName,
     * detail, warning and the availability reason, and both carry LOCAL_FILE_RISK_INSPECTION,
     * which no other descriptor has.
     */
    val yaraAlternative = FeatureDescriptor(
        id = ModelId.YARA_SCANNER,
        displayName = "YARA alternative: local risk scanner",
        detail = "Run bounded local structural checks on one selected file; this is not YARA, not antivirus, and not a safety certification.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.LOCAL_FILE_RISK_INSPECTION),
        upstreamName = "Fylo LocalRiskScanner using Kotlin and Android platform digest/ZIP APIs",
        upstreamUrl = "https://developer.android.com/reference/java/util/zip/ZipInputStream",
        modelVersion = "Current source build",
        license = "Fylo source and Android platform APIs",
        privacy = "Only the file explicitly selected with Android's document picker is streamed locally; nothing is uploaded.",
        warning = "Not YARA, not an antivirus engine, and not a safety certification. It has no downloaded rules, quarantine, background scan, or guarantee that an unflagged file is safe.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The bounded source-compiled Local Risk Scanner is available with no rule or engine download."
        )
    )

    /**
     * Mirror of yaraAlternative in which only the name used in the texts and the reason string
     * change. Edits to their shared fields need to be made in both.
     */
    val clamAvAlternative = FeatureDescriptor(
        id = ModelId.CLAMAV_SCANNER,
        displayName = "ClamAV alternative: local risk scanner",
        detail = "Run bounded local structural checks on one selected file; this is not ClamAV, not antivirus, and not a safety certification.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.LOCAL_FILE_RISK_INSPECTION),
        upstreamName = "Fylo LocalRiskScanner using Kotlin and Android platform digest/ZIP APIs",
        upstreamUrl = "https://developer.android.com/reference/java/util/zip/ZipInputStream",
        modelVersion = "Current source build",
        license = "Fylo source and Android platform APIs",
        privacy = "Only the file explicitly selected with Android's document picker is streamed locally; nothing is uploaded.",
        warning = "Not ClamAV, not an antivirus engine, and not a safety certification. It has no signature database, quarantine, background scan, or guarantee that an unflagged file is safe.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The bounded source-compiled Local Risk Scanner is available with no signature database or engine download."
        )
    )

    /**
     * Metadata-inspection alternative. METADATA_INSPECTION appears only here, and the entry lists
     * no artifacts because its reason text says nothing is downloaded.
     */
    val exifToolAlternative = FeatureDescriptor(
        id = ModelId.EXIFTOOL,
        displayName = "ExifTool alternative: metadata inspector",
        detail = "Inspect bounded platform-readable file, image, EXIF, audio, and video metadata locally; this is narrower than ExifTool.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.METADATA_INSPECTION),
        upstreamName = "Fylo MetadataInspector using Android ExifInterface and MediaMetadataRetriever",
        upstreamUrl = "https://developer.android.com/reference/android/media/ExifInterface",
        modelVersion = "Current source build",
        license = "Fylo source and Android platform APIs",
        privacy = "Only the selected file and platform-readable metadata are inspected locally; nothing is uploaded.",
        warning = "Narrower than ExifTool: format/tag coverage depends on Android platform decoders, unknown tags are not enumerated, and metadata removal is not included.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The source-compiled Android Metadata Inspector is available with no runtime download."
        )
    )

    /**
     * Audio discovery entry whose texts describe filename and metadata search only. It carries
     * VOICE_SEARCH like whisperTinyVoiceSearch but has a null slot, so
     * entriesForSlot(VOICE_SEARCH) returns [whisperTinyVoiceSearch] alone. The transcription
     * revision inside upstreamUrl and modelVersion is copied from whisperTinyVoiceSearch as a
     * literal and is not linked to it.
     */
    val clapAudioSearch = FeatureDescriptor(
        id = ModelId.CLAP_AUDIO_SEARCH,
        displayName = "Local audio discovery",
        detail = "Search audio by filenames and metadata, with an optional Whisper-transcribed spoken query; no non-speech semantic audio matching is claimed.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.LOCAL_AUDIO_DISCOVERY, Capability.VOICE_SEARCH),
        upstreamName = "Fylo local Search with optional Xenova Whisper Tiny ONNX query transcription",
        upstreamUrl = "https://huggingface.co/Xenova/whisper-tiny/tree/5332fcc35e32a33b86612b9a57a89be7906102b1",
        modelVersion = "Current source build; optional Whisper 5332fcc35e32a33b86612b9a57a89be7906102b1",
        license = "Fylo source; MIT Whisper implementation and Apache-2.0 model/export metadata",
        privacy = "File names, local metadata, microphone audio, and optional transcription stay on this device.",
        warning = "Filename/metadata discovery only. Optional Whisper converts speech to text; Fylo does not claim CLAP-style music, ambience, or other non-speech semantic matching.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "Local Search is source-compiled; optional offline voice query requires the separate Whisper Tiny pack."
        )
    )

    /**
     * Image-search alternative that reuses tinyClipImageSearch's provenance strings and capability
     * but lists no artifacts. It is AVAILABLE while tinyClipImageSearch is DEVICE_GATED. Its null
     * slot means entriesForSlot(IMAGE_SEARCH) yields only tinyClipImageSearch.
     */
    val sigLipAlternative = FeatureDescriptor(
        id = ModelId.SIGLIP_IMAGE_SEARCH,
        displayName = "SigLIP alternative: TinyCLIP image search",
        detail = "Open Fylo's bounded local TinyCLIP image search; accuracy is lower than SigLIP and no SigLIP code or weights are included.",
        source = ModelSource.BUILT_IN_FEATURE,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.SEMANTIC_IMAGE_SEARCH),
        upstreamName = "onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX",
        upstreamUrl = "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX/tree/9463a9c508a344c837ffefe9d724f3827bf2dc79",
        modelVersion = "9463a9c508a344c837ffefe9d724f3827bf2dc79",
        license = "MIT",
        privacy = "Image pixels and the bounded embedding index stay in app-private storage.",
        warning = "TinyCLIP is smaller and lower-accuracy than SigLIP. Search is approximate, capped at 15,000 local images (fewer on phones with less memory), and requires separate model installation and AI-indexing consent.",
        availability = AvailabilityInfo(
            Availability.AVAILABLE,
            "The source-compiled TinyCLIP integration is available on compatible devices after its pack verifies and indexing consent is on."
        )
    )

    /**
     * Speech-synthesis pack. It is MODEL_PACK like the slotted packs, but with slot null and
     * OPEN_FEATURE, so it is reachable through catalog or entryFor and never through
     * entriesForSlot. LOCAL_SPEECH_SYNTHESIS appears only here. Its artifact list has ten entries,
     * the model, the tokenizer and eight voices, totalling 92,361,116 + 3,497 + 8 × 522,240 =
     * 96,542,533 bytes.
     */
    val kokoroTts = FeatureDescriptor(
        id = ModelId.KOKORO_TTS,
        displayName = "Kokoro AI voice generation",
        detail = "Turn typed or selected text into a natural neural voice entirely on this device, then save it as a WAV file.",
        source = ModelSource.MODEL_PACK,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.LOCAL_SPEECH_SYNTHESIS),
        upstreamName = "onnx-community/Kokoro-82M-v1.0-ONNX (base model hexgrad/Kokoro-82M)",
        upstreamUrl = "https://huggingface.co/onnx-community/Kokoro-82M-v1.0-ONNX/tree/1939ad2a8e416c0acfeecc08a694d14ef25f2231",
        modelVersion = "1939ad2a8e416c0acfeecc08a694d14ef25f2231",
        license = "Apache-2.0",
        privacy = "Typed text, phonemes, and generated audio stay on this device. Nothing is uploaded.",
        warning = "ARM64 only, English only, and roughly 92 MB of model data must be downloaded first. Pronunciation comes from Fylo's built-in dictionary and letter-to-sound rules rather than a full phonemiser, so unusual names, loanwords, and acronyms can be mispronounced. Long text is synthesised in sentence-sized chunks.",
        availability = AvailabilityInfo(
            Availability.DEVICE_GATED,
            "Available on compatible ARM64 devices after every pinned Kokoro file verifies."
        ),
        modelFiles = buildList {
            // Model file. The prefixed first argument differs from the remote
            // model_quantized.onnx, as tinyclip_int8.onnx does above.
            add(
                PluginArtifact(
                    "kokoro_model_quantized.onnx",
                    92361116L,
                    "https://huggingface.co/onnx-community/Kokoro-82M-v1.0-ONNX/resolve/1939ad2a8e416c0acfeecc08a694d14ef25f2231/onnx/model_quantized.onnx",
                    "fbae9257e1e05ffc727e951ef9b9c98418e6d79f1c9b6b13bd59f5c9028a1478"
                )
            )
            // A 3,497-byte tokenizer pinned through the named gitBlobSha1 argument instead of the
            // positional digest, as the vocab.json files in the speech-recognition packs are.
            add(
                PluginArtifact(
                    "kokoro_tokenizer.json",
                    3497L,
                    "https://huggingface.co/onnx-community/Kokoro-82M-v1.0-ONNX/resolve/1939ad2a8e416c0acfeecc08a694d14ef25f2231/tokenizer.json",
                    gitBlobSha1 = "4280f55fc1c32211bc9bb4d55545759a00054ecd"
                )
            )
            // Voices go through voiceArtifact, which builds the file name and URL from the name
            // alone, so each call supplies only the voice name and its digest. For af_heart the
            // artifact is named af_heart.bin and its URL ends in voices/af_heart.bin, so the name
            // passed must match the remote file's base name exactly.
            add(voiceArtifact("af_heart", "d583ccff3cdca2f7fae535cb998ac07e9fcb90f09737b9a41fa2734ec44a8f0b"))
            add(voiceArtifact("af_bella", "f69d836209b78eb8c66e75e3cda491e26ea838a3674257e9d4e5703cbaf55c8b"))
            add(voiceArtifact("af_nicole", "cd2191ab31b914ed7b318416b0e4440fdf392ddad9106a060819aa600a64f59a"))
            add(voiceArtifact("am_michael", "1d1f21dd8da39c30705cd4c75d039d265e9bc4a2a93ed09bc9e1b1225eb95ba1"))
            add(voiceArtifact("am_fenrir", "c27989f741f7ee34d273a39d8a595cc0837d35f5ced9a29b7cc162614616df43"))
            add(voiceArtifact("bf_emma", "669fe0647f9dd04fcab92f1439a40eeb4c8b4ab1f82e4996fe3d918ce4a63b73"))
            add(voiceArtifact("bm_george", "c4b235a4c1f2cd3b939fed08b899ce9385638b763f7b73a59616c4fc9bd6c9bc"))
            // Eighth and last voice. Calls to add run in this order, so modelFiles lists the
            // model, then the tokenizer, then the voices as written.
            add(voiceArtifact("bm_lewis", "b8f671cef828c30e66fdf0b0756a76bba58f6bb3398cbbf27058642acbcedb97"))
        }
    )

    /**
     * Smaller chat pack. It carries LOCAL_TEXT_GENERATION like qwenLocalChat but not
     * PDF_RETRIEVAL_CHAT, and its null slot keeps it out of entriesForSlot(PDF_ASSISTANT). Its
     * single artifact is 491,400,032 bytes, about 44% of qwenLocalChat's 1,117,320,736.
     * defaultRuntime matches qwenLocalChat's.
     */
    val qwenSmallChat = FeatureDescriptor(
        id = ModelId.QWEN_SMALL_CHAT,
        displayName = "Qwen2.5 0.5B fast chat",
        detail = "A smaller, much faster local chat model. Answers begin in seconds rather than tens of seconds, with lower quality on complex questions.",
        source = ModelSource.MODEL_PACK,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.LOCAL_TEXT_GENERATION),
        upstreamName = "Qwen/Qwen2.5-0.5B-Instruct-GGUF",
        upstreamUrl = "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF/tree/9217f5db79a29953eb74d5343926648285ec7e67",
        modelVersion = "9217f5db79a29953eb74d5343926648285ec7e67",
        license = "Apache-2.0",
        privacy = "Prompts and generated tokens stay on this device.",
        warning = "ARM64 only. A 0.5B model is noticeably weaker than the 1.5B one at reasoning, long answers, and following complicated instructions. It is the right choice when speed matters more than depth.",
        defaultRuntime = ModelSource.SYSTEM_OR_BUNDLED_RUNTIME,
        availability = AvailabilityInfo(
            Availability.DEVICE_GATED,
            "Available on compatible ARM64 devices after the pinned model verifies."
        ),
        modelFiles = listOf(
            PluginArtifact(
                "qwen2.5-0.5b-instruct-q4_k_m.gguf",
                491400032L,
                "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/9217f5db79a29953eb74d5343926648285ec7e67/qwen2.5-0.5b-instruct-q4_k_m.gguf",
                "74a4da8c9fdbcd15bd1f6d01d621410d31c6fc00986f5eb687824e7b93d7a9db"
            )
        )
    )

    /**
     * Transcription pack with OFFLINE_SPEECH_TO_TEXT only, no VOICE_SEARCH and no slot. Its three
     * artifacts total 92,324,809 + 155,991,279 + 1,036,584 = 249,352,672 bytes, about 237.8 MiB;
     * that is the warning's "about 238 MB" when read in binary megabytes. vocab.json has the same
     * size and gitBlobSha1 as whisperTinyVoiceSearch's, and the encoder and decoder reuse that
     * pack's file names.
     */
    val whisperSmall = FeatureDescriptor(
        id = ModelId.WHISPER_SMALL,
        displayName = "Whisper Small transcription",
        detail = "A far more accurate offline transcription model for recordings, voice notes and video audio.",
        source = ModelSource.MODEL_PACK,
        slot = null,
        entryPoint = FeatureEntryPoint.OPEN_FEATURE,
        capabilities = setOf(Capability.OFFLINE_SPEECH_TO_TEXT),
        upstreamName = "openai/whisper-small via Xenova quantized ONNX export",
        upstreamUrl = "https://huggingface.co/Xenova/whisper-small/tree/2d67713f236afa48a18992566e7647f6ca848e13",
        modelVersion = "2d67713f236afa48a18992566e7647f6ca848e13",
        license = "MIT model; Apache-2.0 ONNX export",
        privacy = "Audio samples, log-Mel features, tokens, and the transcript stay on this device.",
        warning = "ARM64 only and about 238 MB to download. English, greedy decoding. Music and singing remain hard for every speech model: expect poor results on songs, and treat any transcript of non-speech audio as unreliable.",
        availability = AvailabilityInfo(
            Availability.DEVICE_GATED,
            "Available on compatible ARM64 devices after all three pinned files verify."
        ),
        modelFiles = listOf(
            PluginArtifact(
                "encoder_model_quantized.onnx",
                92324809L,
                "https://huggingface.co/Xenova/whisper-small/resolve/2d67713f236afa48a18992566e7647f6ca848e13/onnx/encoder_model_quantized.onnx",
                "969f5ac12974340386bf7a02ea6626003e5e2dee396ffc6ab0eec282bf55ba06"
            ),
            PluginArtifact(
                "decoder_model_quantized.onnx",
                155991279L,
                "https://huggingface.co/Xenova/whisper-small/resolve/2d67713f236afa48a18992566e7647f6ca848e13/onnx/decoder_model_quantized.onnx",
                "1514de20d1d3f177486c76260ee943849e483f4971bd7285d060050c2d67d485"
            ),
            PluginArtifact(
                "vocab.json",
                1036584L,
                "https://huggingface.co/Xenova/whisper-small/resolve/2d67713f236afa48a18992566e7647f6ca848e13/vocab.json",
                gitBlobSha1 = "90e797dd4fd05d9dea443d702ca06be2463c5f2f"
            )
        )
    )

    /**
     * Full list of descriptors, built on first read. PUBLICATION mode lets racing threads each run
     * the initializer but publishes a single result. That does no harm here, because entryFor only
     * hands back existing vals, so every run yields the same elements. The object's vals are all
     * assigned before outside code can read this property, so no element is null.
     */
    val catalog: List<FeatureDescriptor> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Order follows ModelId declaration order, not the order of the vals above, with one
        // element per constant. entryFor's when has a branch for each of the 25 constants and no
        // else, so the list always has 25 entries.
        ModelId.entries.map(::entryFor)
    }

    /**
     * Exhaustive when over ModelId with no else branch. Adding a constant fails compilation until
     * a branch is added here, which keeps catalog complete. Each call returns the shared val, so
     * entryFor(id) is the same instance that catalog holds for that id, and repeated calls
     * allocate nothing.
     */
    fun entryFor(id: ModelId): FeatureDescriptor = when (id) {
        // Branches follow the same order as the vals above; the order has no effect on the result,
        // only the pairing of constant and descriptor does.
        ModelId.QWEN_LOCAL_CHAT -> qwenLocalChat
        ModelId.VLC_COMPANION -> vlcCompanion
        ModelId.TINYCLIP_IMAGE_SEARCH -> tinyClipImageSearch
        ModelId.REAL_ESRGAN -> realEsrganEnhancer
        ModelId.MOBILE_SAM -> mobileSamCutout
        ModelId.WHISPER_TINY -> whisperTinyVoiceSearch
        // From here on, every branch leads to a slot-less descriptor; only the six branches above
        // reach entries that entriesForSlot can return.
        ModelId.GOOGLE_DRIVE -> googleDrive
        ModelId.AI_OCR -> aiOcr
        ModelId.ZIP_PREVIEW -> zipPreview
        ModelId.MARKDOWN_VIEWER -> markdownViewer
        ModelId.NAS_COMPANION -> nasCompanion
        ModelId.FAST_SAM -> fastSamAlternative
        ModelId.BIREFNET -> biRefNetAlternative
        ModelId.REAL_CUGAN -> realCuganAlternative
        ModelId.GFPGAN -> gfpganAlternative
        ModelId.CODEFORMER -> codeFormerAlternative
        ModelId.LAYOUTLMV3 -> layoutLmv3Alternative
        ModelId.YARA_SCANNER -> yaraAlternative
        ModelId.CLAMAV_SCANNER -> clamAvAlternative
        ModelId.EXIFTOOL -> exifToolAlternative
        ModelId.CLAP_AUDIO_SEARCH -> clapAudioSearch
        ModelId.SIGLIP_IMAGE_SEARCH -> sigLipAlternative
        // The last three branches lead to MODEL_PACK descriptors with a null slot, which are packs
        // with downloads that are reachable only by id or through catalog.
        ModelId.KOKORO_TTS -> kokoroTts
        ModelId.QWEN_SMALL_CHAT -> qwenSmallChat
        ModelId.WHISPER_SMALL -> whisperSmall
    }

    /**
     * Linear scan of catalog that keeps entries whose slot equals the given group, in catalog
     * order; a null slot never matches. Each of the six groups used above has exactly one slotted
     * descriptor, so entriesForSlot(FeatureGroup.VOICE_SEARCH) returns a one-element list, and any
     * other group value gives an empty list. The first call also triggers the lazy build of
     * catalog.
     */
    fun entriesForSlot(slot: FeatureGroup): List<FeatureDescriptor> = catalog.filter { it.slot == slot }

    // Every Kokoro voice file is 522,240 bytes and lives in the pinned snapshot's voices folder.
    fun voiceArtifact(name: String, sha256: String): PluginArtifact = PluginArtifact(
        "$name.bin",
        522_240L,
        "https://huggingface.co/onnx-community/Kokoro-82M-v1.0-ONNX/resolve/1939ad2a8e416c0acfeecc08a694d14ef25f2231/voices/$name.bin",
        sha256
    )
}
