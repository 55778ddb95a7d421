package com.evretor.editor.cpp

import android.net.Uri
import com.evretor.app.util.Build
import com.evretor.editor.c.CEditorWindow
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build("com.evretor.ide", "com.evretor.editor", "com.evretor.editor.cpp")
class CppEditorWindow constructor(uri: Uri) : CEditorWindow(uri) {

    @Setting(path = "Editor.C++.Highlighting", type = SettingType.COLOR, minimum = -0xFFFF80)
    override fun Keywords(keywords: Int) {
        editorView.highlight("\\b${KEYWORDS}\\b", keywords, true)
    }

    companion object {
        private const val serialVersionUID = 0L
        // The C keywords and the ones C++ adds
        val KEYWORDS = "(?:auto|break|case|char|const|continue|default|do|double|else|enum|extern|float|for|goto|if|int|long|register|return|short|signed|sizeof|static|struct|switch|typedef|union|unsigned|void|volatile|while|true|false|" +
                "alignas|alignof|bool|catch|class|constexpr|const_cast|decltype|delete|dynamic_cast|explicit|export|friend|inline|mutable|namespace|new|noexcept|nullptr|operator|private|protected|public|reinterpret_cast|static_assert|static_cast|template|this|thread_local|throw|try|typeid|typename|using|virtual|wchar_t|override|final)"
    }
}
