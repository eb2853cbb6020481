// Run when the language server starts (bindings: lsp, server). Edit to taste.
// Completion matches names that contain the typed text, not only names that start with it.
server.isPrefixWildcard = true;
