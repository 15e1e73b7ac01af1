package unnamed

enum class SpeedTestPhase { IDLE, PINGING, DOWNLOADING, UPLOADING, DONE }
