package com.fenberix.app

fun cloudMaisonSetupEdit(
    original: CloudMaisonConnection,
    current: CloudMaisonConnection,
    label: String,
    selected: Set<String>,
    reconnected: CloudMaisonConnection? = null,
): CloudMaisonConnection? {
    if (current.id != original.id || current.provider != original.provider ||
        current.label != original.label || current.selected != original.selected
    ) return null
    return reconnected?.let {
        if (current.revision != original.revision || it.id != original.id || it.provider != original.provider) return null
        it.withSelection(selected, label)
    } ?: current.withSelection(selected, label)
}
