package telriren

/** Whether a form takes edits ([fill]) or only shows its document ([readonly]). */
enum class Mode { fill, readonly }
