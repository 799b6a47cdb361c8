@file:JvmName("ChallengeWebViewClientKt")

package com.talrono.judo3ds2.ui.challenge.html.components

const val JS_FORM_CAPTURE = "judoFormCapture"

internal const val FORM_CAPTURE_FUNCTION = "javascript:(function() { \n" +
    "            function parseForm(form) { \n" +
    "                var values='';\n" +
    "                for(var i=0; i<form.elements.length; i++) {\n" +
    "                    values += form.elements[i].name + '=' + form.elements[i].value + '&';\n" +
    "                }\n" +
    "                return values;\n" +
    "            }\n" +
    "            var form = document.forms[0];\n" +
    "            var values = parseForm(form);\n" +
    "            if (form.attachEvent) {\n" +
    "                form.attachEvent('submit', function(e) {\n" +
    "                    e.preventDefault();\n" +
    "                    window.$JS_FORM_CAPTURE.getFormData(parseForm(form))\n" +
    "                });\n" +
    "            } else {\n" +
    "                form.addEventListener('submit', function(e) {\n" +
    "                e.preventDefault();\n" +
    "                window.$JS_FORM_CAPTURE.getFormData(parseForm(form))\n" +
    "                });\n" +
    "            }\n" +
    "    })()"
