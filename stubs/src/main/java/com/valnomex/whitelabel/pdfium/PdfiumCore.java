// Stand-in for the native PDF renderer (PdfiumCore over the pdfium library): ReaderActivity only
// constructs it, so it holds nothing and renders nothing.
package com.valnomex.whitelabel.pdfium;

public class PdfiumCore {
}
