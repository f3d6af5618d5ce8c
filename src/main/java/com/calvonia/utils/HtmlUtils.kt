/*
 * Prepares HTML for a WebView: injectImageStyle adds a CSS rule that caps images at their
 * container's size, and buildResizeScript builds a script that reports the page's height to a
 * JavaScript object on window.
 */
package com.calvonia.utils

class HtmlUtils {
    companion object {
        @JvmStatic
        fun injectImageStyle(content: String): String {
            val stringBuffer = StringBuffer()
            val index = content.indexOf("</style>")
            try {
                // Only the first </style> gets the rule, placed just before it inside that style
                // block; content without one gets a new style element prepended.
                if (index == -1) {
                    stringBuffer.append("<style>img{max-width:100%!important; max-height:100%!important;vertical-align:middle!important;}</style>")
                    stringBuffer.append(content)
                } else {
                    val rightIndex = index + "</style>".length
                    var leftContent = content.substring(0, index)
                    stringBuffer.append(leftContent)
                            .append(" img{max-width:100%!important; max-height:100%!important;vertical-align:middle!important;}</style>")
                    var rightContent = content.substring(rightIndex, content.length)
                    stringBuffer.append(rightContent)
                }
            } catch (exception: IndexOutOfBoundsException) {
                stringBuffer.append(content)
                return@injectImageStyle stringBuffer.toString()
            }
            return stringBuffer.toString()
        }

        /**
         * jsAppName is inserted unescaped, so it must name an object on window with a resize
         * method taking the height in pixels.
         */
        fun buildResizeScript(jsAppName: String): String {
            return """
                (function(w){
                    var body = document.body,
                    html = document.documentElement;
                    var height = Math.max( body.scrollHeight, body.offsetHeight, 
                       html.clientHeight, html.scrollHeight, html.offsetHeight );
                    window.$jsAppName.resize(height);
                })(window); 
            """.trimIndent()
        }
    }
}
