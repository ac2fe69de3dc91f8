#!/usr/bin/env node
// A stand-in for GitHub Copilot's language server (`copilot-language-server --stdio`), used by the
// bridge's tests and tries, since signing in to GitHub and its model cannot be had here. Start the
// bridge with `--copilot-command "node /absolute/path/to/stubs/copilot-language-server.js --stdio"` to use it
// (the server runs in the open folder, so a relative path would not be found).
//
// It speaks LSP over stdin/stdout (Content-Length framing, JSON-RPC 2.0) with plain Node.js and no
// dependencies. Signing in makes up a device code and, once finished, signs in the OS account.
// Inline suggestions come from the document itself: the rest of the nearest earlier line that
// begins as the current line does up to the caret, or nothing. What the editor does with them is
// logged to standard error.
'use strict';
const os = require('os');
const crypto = require('crypto');

const FINISH = 'github.copilot.finishDeviceFlow';
const ACCEPTED = 'github.copilot.didAcceptCompletionItem';

/** The text of each open document by its URI. */
const documents = new Map();
let user = null;
let lastItem = 0;

function send(message) {
  const body = Buffer.from(JSON.stringify({ jsonrpc: '2.0', ...message }), 'utf8');
  process.stdout.write(Buffer.concat([Buffer.from(`Content-Length: ${body.length}\r\n\r\n`, 'ascii'), body]));
}

function log(line) {
  process.stderr.write(`copilot stand-in: ${line}\n`);
}

/** Four letters, a dash and four more, like GitHub's device codes. */
function deviceCode() {
  const letters = () => Array.from(crypto.randomBytes(4), (b) => String.fromCharCode(65 + (b % 26))).join('');
  return `${letters()}-${letters()}`;
}

/** The suggestion at [position] of the document [uri]: the rest of an earlier line, or none. */
function suggestions(uri, position) {
  const lines = (documents.get(uri) ?? '').split(/\r\n|\r|\n/);
  const typed = (lines[position.line] ?? '').slice(0, position.character).trimStart();
  if (!typed) return [];
  for (let line = position.line - 1; line >= 0; line--) {
    const earlier = lines[line].trimStart();
    if (earlier.length > typed.length && earlier.startsWith(typed)) {
      const id = `item-${++lastItem}`;
      return [{
        insertText: earlier.slice(typed.length),
        range: { start: position, end: position },
        command: { title: 'Accept the suggestion', command: ACCEPTED, arguments: [id] },
      }];
    }
  }
  return [];
}

/** What each method does: a request is answered with what its handler returns, null when nothing. */
const handlers = {
  initialize: () => ({
    capabilities: {
      textDocumentSync: { openClose: true, change: 1 },
      inlineCompletionProvider: {},
      executeCommandProvider: { commands: [FINISH, ACCEPTED] },
    },
    serverInfo: { name: 'copilot-language-server stand-in', version: '0.0.0' },
  }),
  'textDocument/didOpen': (params) => { documents.set(params.textDocument.uri, params.textDocument.text); },
  'textDocument/didChange': (params) => {
    const changes = params.contentChanges;
    documents.set(params.textDocument.uri, changes[changes.length - 1].text);
  },
  'textDocument/didClose': (params) => { documents.delete(params.textDocument.uri); },
  checkStatus: () => (user ? { status: 'OK', user } : { status: 'NotSignedIn' }),
  signIn: () => (user ? { status: 'AlreadySignedIn', user } : {
    status: 'PromptUserDeviceFlow',
    userCode: deviceCode(),
    // Nobody answers there: the code is made up, and finishing the flow needs no one to enter it.
    verificationUri: 'http://127.0.0.1/login/device',
    expiresIn: 900,
    interval: 5,
    command: { title: 'Finish signing in', command: FINISH, arguments: [] },
  }),
  signOut: () => {
    user = null;
    return { status: 'NotSignedIn' };
  },
  'workspace/executeCommand': (params) => {
    if (params.command === FINISH) {
      user = os.userInfo().username;
      send({ method: 'didChangeStatus', params: { kind: 'Normal', busy: false } });
      return { status: 'OK', user };
    }
    if (params.command === ACCEPTED) {
      log(`accepted ${params.arguments?.[0]}`);
      return null;
    }
    throw { code: -32602, message: `Unknown command ${params.command}` };
  },
  'textDocument/inlineCompletion': (params) =>
    ({ items: user ? suggestions(params.textDocument.uri, params.position) : [] }),
  'textDocument/didShowCompletion': (params) => { log(`shown ${params.item?.command?.arguments?.[0]}`); },
  'textDocument/didPartiallyAcceptCompletion': (params) => {
    log(`partly accepted ${params.item?.command?.arguments?.[0]}: ${params.acceptedLength} characters`);
  },
  shutdown: () => null,
  exit: () => process.exit(0),
};

function handle(message) {
  const handler = handlers[message.method];
  // Answers to requests of ours (there are none) and the notifications with no handler here, such as
  // `initialized`, `workspace/didChangeConfiguration` and `textDocument/didFocus`, are let go.
  if (message.id === undefined || message.method === undefined) {
    if (handler) handler(message.params ?? {});
    return;
  }
  if (!handler) {
    send({ id: message.id, error: { code: -32601, message: `Unknown method ${message.method}` } });
    return;
  }
  try {
    send({ id: message.id, result: handler(message.params ?? {}) ?? null });
  } catch (error) {
    send({ id: message.id, error: { code: error.code ?? -32603, message: String(error.message ?? error) } });
  }
}

/** Bytes read but not yet a whole message. */
let pending = Buffer.alloc(0);

process.stdin.on('data', (chunk) => {
  pending = Buffer.concat([pending, chunk]);
  for (;;) {
    const end = pending.indexOf('\r\n\r\n');
    if (end < 0) return;
    const length = Number(/Content-Length: *(\d+)/i.exec(pending.subarray(0, end).toString('ascii'))?.[1]);
    if (pending.length < end + 4 + length) return;
    const body = pending.subarray(end + 4, end + 4 + length).toString('utf8');
    pending = pending.subarray(end + 4 + length);
    handle(JSON.parse(body));
  }
});
process.stdin.on('end', () => process.exit(0));
