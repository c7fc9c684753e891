#!/usr/bin/env python3
"""Stand-in for the Hifz Academy backend (the app's online academy server, which can't be had here).

A small HTTP/JSON server on loopback (python3 standard library only) with every endpoint the app's
Academy screens call under <base>/api/: accounts and roles, sign-in sessions and device (biometric)
sessions, one-time activation codes, students and teachers, classes and batch plans with their
generated lesson times, assignments with practice, ready and grades, chat threads and messages, and
classroom/{id}/call-token. State is kept in SQLite (in memory, or in --db FILE); every SQL value is
a parameter.

    python3 stubs/academy_server.py --port 18780 --admin admin:password [--db academy.sqlite]
        [--relay-url ws://127.0.0.1:18790] [--relay-secret academy-relay]

--admin username:password[:Display Name] creates the first admin account when it is missing.

Errors are JSON {"error": text} with a 4xx status. Timestamps are ISO-8601 in UTC with "+00:00".
A class is "scheduled" before its start, "live" from start to end and "ended" after.

classroom/{id}/call-token answers {"server_url": relay URL, "access_token": token} for the class's
teacher and its students. The token is JWT-shaped: base64url(header).base64url(payload).signature,
HMAC-SHA256 over the first two parts with --relay-secret; payload {"sub": user id as text,
"name": display name, "role": role, "room": "class-<id>", "video": {"room": "class-<id>",
"roomJoin": true}, "iat", "exp" (4 hours)}. The relay stand-in (stubs/) reads the room and the
participant from it.
"""
import argparse
import base64
import calendar
import datetime as dt
import hashlib
import hmac
import json
import re
import secrets
import sqlite3
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from zoneinfo import ZoneInfo

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, role TEXT NOT NULL, username TEXT NOT NULL UNIQUE COLLATE NOCASE,
  display_name TEXT NOT NULL, email TEXT, phone TEXT, salt TEXT, password_hash TEXT, status TEXT NOT NULL,
  must_change INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS sessions (token TEXT PRIMARY KEY, user_id INTEGER NOT NULL, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS device_sessions (id TEXT PRIMARY KEY, user_id INTEGER NOT NULL, refresh_hash TEXT NOT NULL,
  created_at TEXT NOT NULL, revoked INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS activation_codes (user_id INTEGER PRIMARY KEY, code_hash TEXT NOT NULL, expires_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS enrollments (teacher_id INTEGER NOT NULL, student_id INTEGER NOT NULL, PRIMARY KEY (teacher_id, student_id));
CREATE TABLE IF NOT EXISTS batches (id INTEGER PRIMARY KEY, teacher_id INTEGER NOT NULL, title TEXT NOT NULL, start_date TEXT,
  end_date TEXT, duration_months INTEGER, weekdays TEXT, start_time TEXT, duration_minutes INTEGER, timezone TEXT,
  material TEXT NOT NULL DEFAULT 'default', chat_thread_id INTEGER, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS batch_students (batch_id INTEGER NOT NULL, student_id INTEGER NOT NULL, PRIMARY KEY (batch_id, student_id));
CREATE TABLE IF NOT EXISTS classes (id INTEGER PRIMARY KEY, teacher_id INTEGER NOT NULL, batch_id INTEGER, title TEXT NOT NULL,
  mode TEXT NOT NULL DEFAULT 'group', content_type TEXT NOT NULL DEFAULT 'quran', shared_material TEXT NOT NULL DEFAULT 'default',
  start_at TEXT NOT NULL, end_at TEXT NOT NULL, planned INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS class_students (class_id INTEGER NOT NULL, student_id INTEGER NOT NULL, PRIMARY KEY (class_id, student_id));
CREATE TABLE IF NOT EXISTS assignments (id INTEGER PRIMARY KEY, teacher_id INTEGER NOT NULL, batch_id INTEGER, title TEXT NOT NULL,
  assignment_type TEXT NOT NULL, passing_mark INTEGER NOT NULL, notes TEXT, due_at TEXT, content_ref TEXT NOT NULL, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS assignment_students (id INTEGER PRIMARY KEY, assignment_id INTEGER NOT NULL, student_id INTEGER NOT NULL,
  status TEXT NOT NULL DEFAULT 'assigned', started_at TEXT, practice_attempts INTEGER NOT NULL DEFAULT 0,
  practice_minutes INTEGER NOT NULL DEFAULT 0, latest_note TEXT, ready_comment TEXT, accuracy INTEGER, tajweed INTEGER,
  fluency INTEGER, memorization INTEGER, points INTEGER, outcome TEXT, teacher_feedback TEXT, reviewed_at TEXT);
CREATE TABLE IF NOT EXISTS practice (id INTEGER PRIMARY KEY, row_id INTEGER NOT NULL, minutes INTEGER NOT NULL,
  completed_sections INTEGER NOT NULL, note TEXT, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS threads (id INTEGER PRIMARY KEY, thread_type TEXT NOT NULL, title TEXT NOT NULL, created_by INTEGER NOT NULL,
  created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS thread_members (thread_id INTEGER NOT NULL, user_id INTEGER NOT NULL, last_read_id INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (thread_id, user_id));
CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, thread_id INTEGER NOT NULL, sender_id INTEGER NOT NULL, body TEXT NOT NULL,
  created_at TEXT NOT NULL);
"""

CODE_DAYS = 7
DEVICE_DAYS = 30


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now():
    return dt.datetime.now(dt.timezone.utc).replace(microsecond=0)


def iso(moment):
    return moment.astimezone(dt.timezone.utc).replace(microsecond=0).isoformat()


def parse_time(text, field):
    try:
        moment = dt.datetime.fromisoformat(str(text).replace('Z', '+00:00'))
    except ValueError:
        raise Fail(400, f"Invalid {field}")
    if moment.tzinfo is None:
        raise Fail(400, f"{field} needs a time zone offset")
    return moment


def digest(text):
    return hashlib.sha256(text.encode()).hexdigest()


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac('sha256', password.encode(), salt.encode(), 20000).hex()


def temporary_password():
    return secrets.token_urlsafe(12)[:14]


def add_months(day, months):
    month = day.month - 1 + months
    year = day.year + month // 12
    month = month % 12 + 1
    return day.replace(year=year, month=month, day=min(day.day, calendar.monthrange(year, month)[1]))


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b'=').decode()


class Academy:
    def __init__(self, db, relay_url, relay_secret):
        self.db = sqlite3.connect(db, check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        self.db.executescript(SCHEMA)
        self.lock = threading.Lock()
        self.relay_url = relay_url
        self.relay_secret = relay_secret
        self.query = {}  # the query of the request being handled, set under the lock

    # ---- helpers -------------------------------------------------------------------------------
    def q(self, sql, *args):
        return self.db.execute(sql, args).fetchall()

    def one(self, sql, *args):
        return self.db.execute(sql, args).fetchone()

    def run(self, sql, *args):
        return self.db.execute(sql, args).lastrowid

    def create_user(self, role, username, display_name, email, phone, password, status, must_change):
        username = (username or '').strip()
        if len(username) < 3 or not re.fullmatch(r'[A-Za-z0-9._@+-]+', username):
            raise Fail(400, "Username needs 3+ letters, digits or . _ @ + -")
        if not (display_name or '').strip():
            raise Fail(400, "Enter a name")
        self.unique(username, email, phone, None)
        salt = secrets.token_hex(8)
        return self.run("INSERT INTO users (role, username, display_name, email, phone, salt, password_hash, status, must_change, created_at)"
                        " VALUES (?,?,?,?,?,?,?,?,?,?)", role, username, display_name.strip(), (email or '').strip() or None,
                        (phone or '').strip() or None, salt, hash_password(password, salt) if password else None, status,
                        1 if must_change else 0, iso(now()))

    def unique(self, username, email, phone, own_id):
        for column, value in (('username', username), ('email', email), ('phone', phone)):
            value = (value or '').strip()
            if value and self.one(f"SELECT id FROM users WHERE {column} = ? COLLATE NOCASE AND id IS NOT ?", value, own_id):
                raise Fail(409, f"That {column} is already used by another account")

    def set_password(self, user_id, password, must_change):
        salt = secrets.token_hex(8)
        self.run("UPDATE users SET salt = ?, password_hash = ?, must_change = ? WHERE id = ?", salt, hash_password(password, salt),
                 1 if must_change else 0, user_id)
        self.run("DELETE FROM sessions WHERE user_id = ?", user_id)
        self.run("UPDATE device_sessions SET revoked = 1 WHERE user_id = ?", user_id)

    def find_login(self, login):
        login = (login or '').strip()
        return self.one("SELECT * FROM users WHERE username = ? COLLATE NOCASE OR email = ? COLLATE NOCASE OR phone = ?", login, login, login)

    def session_for(self, user):
        token = secrets.token_urlsafe(32)
        self.run("INSERT INTO sessions (token, user_id, created_at) VALUES (?,?,?)", token, user['id'], iso(now()))
        return {"token": token, "role": user['role'], "display_name": user['display_name'], "username": user['username'],
                "must_change_password": bool(user['must_change'])}

    def new_code(self, user_id):
        code = f"{secrets.randbelow(10**8):08d}"
        self.run("INSERT OR REPLACE INTO activation_codes (user_id, code_hash, expires_at) VALUES (?,?,?)", user_id, digest(code),
                 iso(now() + dt.timedelta(days=CODE_DAYS)))
        return code

    def account(self, row):
        return {"id": row['id'], "display_name": row['display_name'], "username": row['username'], "email": row['email'] or "",
                "phone": row['phone'] or "", "status": row['status'], "role": row['role']}

    def teaches(self, me, student_id):
        student = self.one("SELECT * FROM users WHERE id = ? AND role = 'student'", student_id)
        if not student or (me['role'] != 'admin' and not self.one(
                "SELECT 1 FROM enrollments WHERE teacher_id = ? AND student_id = ?", me['id'], student_id)):
            raise Fail(404, "Student not found among your students")
        return student

    def own_batch(self, me, batch_id):
        batch = self.one("SELECT * FROM batches WHERE id = ?", batch_id)
        if not batch or (me['role'] != 'admin' and batch['teacher_id'] != me['id']):
            raise Fail(404, "Batch not found")
        return batch

    def own_class(self, me, class_id):
        row = self.one("SELECT * FROM classes WHERE id = ?", class_id)
        if not row or (me['role'] != 'admin' and row['teacher_id'] != me['id']):
            raise Fail(404, "Lesson not found")
        return row

    @staticmethod
    def state(row, moment):
        if moment < parse_time(row['start_at'], 'start_at'):
            return "scheduled"
        return "live" if moment < parse_time(row['end_at'], 'end_at') else "ended"

    def class_students(self, row):
        if row['batch_id'] is not None:
            return [r['student_id'] for r in self.q("SELECT student_id FROM batch_students WHERE batch_id = ?", row['batch_id'])]
        return [r['student_id'] for r in self.q("SELECT student_id FROM class_students WHERE class_id = ?", row['id'])]

    def class_json(self, row, moment):
        batch = self.one("SELECT title FROM batches WHERE id = ?", row['batch_id']) if row['batch_id'] is not None else None
        teacher = self.one("SELECT display_name FROM users WHERE id = ?", row['teacher_id'])
        return {"id": row['id'], "title": row['title'], "state": self.state(row, moment), "start_at": row['start_at'],
                "end_at": row['end_at'], "batch_title": batch['title'] if batch else "", "student_count": len(self.class_students(row)),
                "mode": row['mode'], "content_type": row['content_type'], "shared_material": row['shared_material'],
                "teacher_name": teacher['display_name'] if teacher else ""}

    def student_classes(self, me):
        return self.q("SELECT * FROM classes WHERE batch_id IN (SELECT batch_id FROM batch_students WHERE student_id = ?)"
                      " OR id IN (SELECT class_id FROM class_students WHERE student_id = ?) ORDER BY start_at", me['id'], me['id'])

    def add_class(self, teacher_id, batch_id, title, mode, content_type, material, start, end, planned=0):
        return self.run("INSERT INTO classes (teacher_id, batch_id, title, mode, content_type, shared_material, start_at, end_at, planned)"
                        " VALUES (?,?,?,?,?,?,?,?,?)", teacher_id, batch_id, title, mode, content_type, material, iso(start), iso(end), planned)

    def thread(self, kind, title, creator, members):
        thread_id = self.run("INSERT INTO threads (thread_type, title, created_by, created_at) VALUES (?,?,?,?)", kind, title, creator, iso(now()))
        for member in {creator, *members}:
            self.run("INSERT OR IGNORE INTO thread_members (thread_id, user_id) VALUES (?,?)", thread_id, member)
        return thread_id

    # ---- batch plans ---------------------------------------------------------------------------
    def plan_fields(self, body):
        title = str(body.get('title', '')).strip()
        if len(title) < 2:
            raise Fail(400, "Enter a batch name")
        try:
            start_date = dt.date.fromisoformat(str(body.get('start_date')))
            months = int(body.get('duration_months'))
            weekdays = sorted({int(d) for d in body.get('weekdays') or []})
            start_time = dt.time.fromisoformat(str(body.get('start_time')))
            minutes = int(body.get('duration_minutes', 45))
            zone = ZoneInfo(str(body.get('timezone') or 'UTC'))
        except (TypeError, ValueError, KeyError):
            raise Fail(400, "Invalid batch plan")
        if months not in range(1, 13):
            raise Fail(400, "Duration must be 1-12 months")
        if not weekdays or any(d not in range(7) for d in weekdays):
            raise Fail(400, "Choose teaching days (0 = Monday .. 6 = Sunday)")
        if minutes not in range(15, 241):
            raise Fail(400, "Lesson length must be 15-240 minutes")
        return title, start_date, months, weekdays, start_time, minutes, zone, str(body.get('material') or 'default')

    def generate_lessons(self, batch_id, teacher_id, title, start_date, months, weekdays, start_time, minutes, zone, material):
        """Lesson times on the plan's weekdays from its start date until its end date; only future ones are added."""
        end_date = add_months(start_date, months)
        moment = now()
        count = 0
        day = start_date
        while day < end_date:
            if day.weekday() in weekdays:
                start = dt.datetime.combine(day, start_time, tzinfo=zone)
                if start > moment:
                    self.add_class(teacher_id, batch_id, title, 'group', 'quran', material, start, start + dt.timedelta(minutes=minutes), 1)
                    count += 1
            day += dt.timedelta(days=1)
        return count, end_date

    # ---- assignments ---------------------------------------------------------------------------
    def assignment_row(self, row, teacher_view):
        task = self.one("SELECT * FROM assignments WHERE id = ?", row['assignment_id'])
        out = {"id": row['id'], "assignment_id": task['id'], "title": task['title'], "status": row['status'],
               "assignment_type": task['assignment_type'], "passing_mark": task['passing_mark'], "notes": task['notes'] or "",
               "content_ref": json.loads(task['content_ref']), "due_at": task['due_at'], "practice_attempts": row['practice_attempts'],
               "practice_minutes": row['practice_minutes'], "points": row['points'], "outcome": row['outcome'] or "",
               "teacher_feedback": row['teacher_feedback'] or ""}
        if teacher_view:
            student = self.one("SELECT display_name FROM users WHERE id = ?", row['student_id'])
            out.update({"display_name": student['display_name'], "student_id": row['student_id'], "latest_note": row['latest_note'] or "",
                        "accuracy": row['accuracy'] or 0, "tajweed": row['tajweed'] or 0, "fluency": row['fluency'] or 0,
                        "memorization": row['memorization'] or 0})
        else:
            teacher = self.one("SELECT display_name FROM users WHERE id = ?", task['teacher_id'])
            out["teacher_name"] = teacher['display_name'] if teacher else ""
        return out

    def student_row(self, me, row_id):
        row = self.one("SELECT * FROM assignment_students WHERE id = ? AND student_id = ?", row_id, me['id'])
        if not row:
            raise Fail(404, "Assignment not found")
        return row

    # ---- request dispatch ----------------------------------------------------------------------
    def handle(self, method, path, body, token, query):
        with self.lock:
            self.query = query
            try:
                result = self.route(method, path, body, token)
                self.db.commit()
                return 200, result
            except Fail as failure:
                self.db.rollback()
                return failure.status, {"error": str(failure)}
            except (ValueError, TypeError, KeyError) as e:
                self.db.rollback()
                return 400, {"error": f"Invalid request: {e}"}

    def me(self, token):
        row = self.one("SELECT users.* FROM sessions JOIN users ON users.id = sessions.user_id WHERE sessions.token = ?", token or '')
        if not row or row['status'] in ('suspended', 'archived'):
            raise Fail(401, "Sign in required")
        return row

    def route(self, method, path, body, token):
        path = path.strip('/')
        parts = path.split('/')
        if parts[0] == 'auth':
            return self.auth(method, parts[1:], body, token)
        me = self.me(token)
        if parts[0] == 'admin':
            if me['role'] != 'admin':
                raise Fail(403, "Only the admin can manage teacher accounts")
            return self.admin(method, parts[1:], body, me)
        if parts[0] == 'teacher':
            if me['role'] not in ('teacher', 'admin'):
                raise Fail(403, "Teacher access only")
            return self.teacher(method, parts[1:], body, me)
        if parts[0] == 'student':
            if me['role'] != 'student':
                raise Fail(403, "Student access only")
            return self.student(method, parts[1:], body, me)
        if parts[0] == 'chat':
            return self.chat(method, parts[1:], body, me)
        if parts[0] == 'classroom' and len(parts) == 3 and parts[2] == 'call-token' and method == 'POST':
            return self.call_token(parts[1], me)
        raise Fail(404, f"No endpoint {method} {path}")

    # ---- auth ----------------------------------------------------------------------------------
    def auth(self, method, parts, body, token):
        name = '/'.join(parts)
        if (method, name) == ('POST', 'login'):
            user = self.find_login(body.get('username'))
            password = str(body.get('password') or '')
            if not user or not user['password_hash'] or not hmac.compare_digest(user['password_hash'], hash_password(password, user['salt'])):
                if user and user['status'] == 'invited':
                    raise Fail(401, "This student ID is not activated yet. Use Activate Student Invitation with your code.")
                raise Fail(401, "Invalid username or password")
            if user['status'] in ('suspended', 'archived'):
                raise Fail(403, "This account is not active. Contact the Academy.")
            return self.session_for(user)
        if (method, name) == ('POST', 'activate-student'):
            user = self.find_login(body.get('username'))
            code = str(body.get('invite_code') or '').strip()
            stored = self.one("SELECT * FROM activation_codes WHERE user_id = ?", user['id']) if user else None
            if not user or user['role'] != 'student' or user['status'] != 'invited' or not stored \
                    or not hmac.compare_digest(stored['code_hash'], digest(code)) or parse_time(stored['expires_at'], 'expires_at') < now():
                raise Fail(400, "Invalid or expired activation code")
            password = str(body.get('new_password') or '')
            if not 12 <= len(password) <= 128:
                raise Fail(400, "Use a password of 12-128 characters")
            self.run("DELETE FROM activation_codes WHERE user_id = ?", user['id'])
            self.set_password(user['id'], password, False)
            self.run("UPDATE users SET status = 'active' WHERE id = ?", user['id'])
            return {"activated": True, "username": user['username']}
        if (method, name) == ('POST', 'device-refresh'):
            device = self.one("SELECT * FROM device_sessions WHERE refresh_hash = ? AND revoked = 0", digest(str(body.get('refresh_token') or '')))
            if not device or parse_time(device['created_at'], 'created_at') + dt.timedelta(days=DEVICE_DAYS) < now():
                raise Fail(401, "Biometric sign-in expired or was turned off. Sign in with your password.")
            user = self.one("SELECT * FROM users WHERE id = ?", device['user_id'])
            if user['status'] != 'active':
                raise Fail(403, "This account is not active. Contact the Academy.")
            return self.session_for(user)
        me = self.me(token)
        if (method, name) == ('POST', 'change-password'):
            if not hmac.compare_digest(me['password_hash'] or '', hash_password(str(body.get('old_password') or ''), me['salt'])):
                raise Fail(400, "Wrong current password")
            password = str(body.get('new_password') or '')
            if not 12 <= len(password) <= 128:
                raise Fail(400, "Use a password of 12-128 characters")
            if password == body.get('old_password'):
                raise Fail(400, "Choose a password different from the current one")
            self.set_password(me['id'], password, False)
            return {"changed": True}
        if (method, name) == ('GET', 'account'):
            return self.account(me)
        if (method, name) == ('POST', 'device-session'):
            device_id, refresh = secrets.token_hex(12), secrets.token_urlsafe(40)
            self.run("INSERT INTO device_sessions (id, user_id, refresh_hash, created_at) VALUES (?,?,?,?)", device_id, me['id'],
                     digest(refresh), iso(now()))
            return {"device_id": device_id, "refresh_token": refresh, "expires_at": iso(now() + dt.timedelta(days=DEVICE_DAYS))}
        if (method, name) == ('POST', 'device-sessions/revoke'):
            self.run("UPDATE device_sessions SET revoked = 1 WHERE id = ? AND user_id = ?", str(body.get('session_id') or ''), me['id'])
            return {"revoked": True}
        raise Fail(404, f"No endpoint {method} auth/{name}")

    # ---- admin: teachers -----------------------------------------------------------------------
    def admin(self, method, parts, body, me):
        if parts == ['teachers'] and method == 'GET':
            rows = self.q("SELECT * FROM users WHERE role = 'teacher' ORDER BY display_name COLLATE NOCASE")
            return {"teachers": [self.account(r) for r in rows]}
        if parts == ['teachers'] and method == 'POST':
            password = temporary_password()
            user_id = self.create_user('teacher', body.get('username'), body.get('display_name'), body.get('email'), body.get('phone'),
                                       password, 'active', True)
            return {"id": user_id, "username": body['username'].strip(), "temporary_password": password}
        if len(parts) >= 2 and parts[0] == 'teachers':
            teacher = self.one("SELECT * FROM users WHERE id = ? AND role = 'teacher'", parts[1])
            if not teacher:
                raise Fail(404, "Teacher not found")
            if len(parts) == 2 and method == 'PUT':
                return self.edit(teacher, body)
            if parts[2:] == ['reset-password'] and method == 'POST':
                password = temporary_password()
                self.set_password(teacher['id'], password, True)
                return {"username": teacher['username'], "temporary_password": password}
        raise Fail(404, "No such admin endpoint")

    def edit(self, user, body):
        username = str(body.get('username', user['username'])).strip()
        name = str(body.get('display_name', user['display_name'])).strip()
        if len(username) < 3 or not re.fullmatch(r'[A-Za-z0-9._@+-]+', username) or not name:
            raise Fail(400, "Enter a name and a username of 3+ letters or digits")
        email, phone = str(body.get('email') or '').strip() or None, str(body.get('phone') or '').strip() or None
        self.unique(username, email, phone, user['id'])
        self.run("UPDATE users SET username = ?, display_name = ?, email = ?, phone = ? WHERE id = ?", username, name, email, phone, user['id'])
        return self.account(self.one("SELECT * FROM users WHERE id = ?", user['id']))

    # ---- teacher -------------------------------------------------------------------------------
    def teacher(self, method, parts, body, me):
        moment = now()
        head = parts[0] if parts else ''
        if head == 'overview' and method == 'GET':
            classes = [self.class_json(r, moment) for r in self.teacher_classes(me)]
            return {"batches": self.one("SELECT COUNT(*) n FROM batches WHERE teacher_id = ?", me['id'])['n'],
                    "students": {"total": len(self.my_students(me))},
                    "classes": {"live_classes": sum(1 for c in classes if c['state'] == 'live'),
                                "upcoming": sum(1 for c in classes if c['state'] == 'scheduled')}}
        if head == 'students':
            return self.students(method, parts[1:], body, me)
        if head == 'classes' and len(parts) == 1:
            if method == 'GET':
                rows = [self.class_json(r, moment) for r in self.teacher_classes(me)]
                # Without view=all only the classes that are not over yet.
                if self.query.get('view') != 'all':
                    rows = [r for r in rows if r['state'] != 'ended']
                return {"classes": rows}
            if method == 'POST':
                title = str(body.get('title', '')).strip()
                if len(title) < 2:
                    raise Fail(400, "Enter a lesson title")
                start, end = parse_time(body.get('start_at'), 'start_at'), parse_time(body.get('end_at'), 'end_at')
                if end <= start:
                    raise Fail(400, "The class must end after it starts")
                students = [self.teaches(me, s)['id'] for s in body.get('student_ids') or []]
                class_id = self.add_class(me['id'], None, title, str(body.get('mode') or 'group'), str(body.get('content_type') or 'quran'),
                                          'default', start, end)
                for s in students:
                    self.run("INSERT OR IGNORE INTO class_students (class_id, student_id) VALUES (?,?)", class_id, s)
                return {"id": class_id, "student_count": len(students)}
        if head == 'batch-plans':
            return self.batch_plans(method, parts[1:], body, me, moment)
        if head == 'batches' and len(parts) == 3 and parts[2] == 'classes' and method == 'POST':
            batch = self.own_batch(me, parts[1])
            title = str(body.get('title', '')).strip()
            if len(title) < 2:
                raise Fail(400, "Enter a lesson title")
            start = parse_time(body.get('start_at'), 'start_at')
            if start <= moment:
                raise Fail(400, "Choose a future class date")
            minutes = int(body.get('duration_minutes') or 45)
            days = max(1, min(int(body.get('repeat_days') or 1), 400))
            count = 0
            for offset in range(days):
                at = start + dt.timedelta(days=offset)
                if body.get('weekdays_only') and at.weekday() >= 5:
                    continue
                self.add_class(me['id'], batch['id'], title, 'group', str(body.get('content_type') or 'quran'), batch['material'],
                               at, at + dt.timedelta(minutes=minutes))
                count += 1
            students = self.one("SELECT COUNT(*) n FROM batch_students WHERE batch_id = ?", batch['id'])['n']
            return {"class_count": count, "student_count": students}
        if head == 'lesson-times':
            return self.lesson_times(method, parts[1:], body, me, moment)
        if head == 'academy-assignments':
            return self.teacher_assignments(method, parts[1:], body, me)
        raise Fail(404, "No such teacher endpoint")

    def my_students(self, me):
        if me['role'] == 'admin':
            return self.q("SELECT * FROM users WHERE role = 'student' ORDER BY display_name COLLATE NOCASE")
        return self.q("SELECT users.* FROM users JOIN enrollments ON enrollments.student_id = users.id WHERE enrollments.teacher_id = ?"
                      " ORDER BY display_name COLLATE NOCASE", me['id'])

    def teacher_classes(self, me):
        return self.q("SELECT * FROM classes WHERE teacher_id = ? ORDER BY start_at", me['id'])

    def students(self, method, parts, body, me):
        if not parts and method == 'GET':
            return {"students": [self.account(r) for r in self.my_students(me)]}
        if not parts and method == 'POST':
            student_id = self.create_user('student', body.get('username'), body.get('display_name'), body.get('email'), body.get('phone'),
                                          None, 'invited', False)
            self.run("INSERT INTO enrollments (teacher_id, student_id) VALUES (?,?)", me['id'], student_id)
            return {"id": student_id, "username": body['username'].strip(), "activation_code": self.new_code(student_id),
                    "expires_at": iso(now() + dt.timedelta(days=CODE_DAYS))}
        student = self.teaches(me, parts[0])
        rest = parts[1:]
        if not rest and method == 'PUT':
            return self.edit(student, body)
        if not rest and method == 'DELETE':
            # Removes the student from this teacher's batches, lessons and chats; the account stays.
            sid, tid = student['id'], me['id']
            self.run("DELETE FROM enrollments WHERE teacher_id = ? AND student_id = ?", tid, sid)
            self.run("DELETE FROM batch_students WHERE student_id = ? AND batch_id IN (SELECT id FROM batches WHERE teacher_id = ?)", sid, tid)
            self.run("DELETE FROM class_students WHERE student_id = ? AND class_id IN (SELECT id FROM classes WHERE teacher_id = ?)", sid, tid)
            self.run("DELETE FROM thread_members WHERE user_id = ? AND thread_id IN (SELECT id FROM threads WHERE created_by = ?)", sid, tid)
            return {"removed": True}
        if rest == ['new-activation-code'] and method == 'POST':
            if student['status'] != 'invited':
                raise Fail(400, "This student is already activated")
            return {"username": student['username'], "activation_code": self.new_code(student['id'])}
        if rest == ['reset-password'] and method == 'POST':
            password = body.get('new_password')
            if password is not None and not 12 <= len(str(password)) <= 128:
                raise Fail(400, "Use a password of 12-128 characters")
            password = str(password) if password is not None else temporary_password()
            self.set_password(student['id'], password, True)
            self.run("UPDATE users SET status = 'active' WHERE id = ? AND status = 'invited'", student['id'])
            self.run("DELETE FROM activation_codes WHERE user_id = ?", student['id'])
            return {"username": student['username'], "temporary_password": password}
        raise Fail(404, "No such student endpoint")

    def batch_plans(self, method, parts, body, me, moment):
        if not parts and method == 'GET':
            out = []
            for b in self.q("SELECT * FROM batches WHERE teacher_id = ? ORDER BY id DESC", me['id']):
                classes = [self.class_json(r, moment) for r in self.q("SELECT * FROM classes WHERE batch_id = ? ORDER BY start_at", b['id'])]
                upcoming = [c for c in classes if c['state'] != 'ended']
                row = {"id": b['id'], "title": b['title'], "student_count": len(self.q("SELECT 1 FROM batch_students WHERE batch_id = ?", b['id'])),
                       "class_count": len(classes), "duration_months": b['duration_months'] or 0, "material": b['material'],
                       "live_count": sum(1 for c in classes if c['state'] == 'live')}
                if upcoming:
                    row["next_start_at"] = upcoming[0]['start_at']
                out.append(row)
            return {"batches": out}
        if not parts and method == 'POST':
            title, start_date, months, weekdays, start_time, minutes, zone, material = self.plan_fields(body)
            students = [self.teaches(me, s)['id'] for s in body.get('student_ids') or []]
            thread_id = self.thread('group', title, me['id'], students)
            batch_id = self.run("INSERT INTO batches (teacher_id, title, start_date, duration_months, weekdays, start_time, duration_minutes,"
                                " timezone, material, chat_thread_id, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)", me['id'], title,
                                start_date.isoformat(), months, json.dumps(weekdays), start_time.isoformat(), minutes, zone.key, material,
                                thread_id, iso(moment))
            for s in students:
                self.run("INSERT INTO batch_students (batch_id, student_id) VALUES (?,?)", batch_id, s)
            count, end_date = self.generate_lessons(batch_id, me['id'], title, start_date, months, weekdays, start_time, minutes, zone, material)
            self.run("UPDATE batches SET end_date = ? WHERE id = ?", end_date.isoformat(), batch_id)
            return {"batch_id": batch_id, "class_count": count}
        batch = self.own_batch(me, parts[0])
        rest = parts[1:]
        if not rest and method == 'GET':
            plan = None
            if batch['start_date']:
                plan = {"duration_months": batch['duration_months'], "start_date": batch['start_date'], "end_date": batch['end_date'],
                        "start_time": batch['start_time'], "weekdays": json.loads(batch['weekdays']), "duration_minutes": batch['duration_minutes'],
                        "material": batch['material'], "timezone": batch['timezone']}
            students = self.q("SELECT users.* FROM users JOIN batch_students ON batch_students.student_id = users.id WHERE batch_id = ?"
                              " ORDER BY display_name COLLATE NOCASE", batch['id'])
            classes = self.q("SELECT * FROM classes WHERE batch_id = ? ORDER BY start_at", batch['id'])
            out = {"batch": {"id": batch['id'], "title": batch['title'], "material": batch['material']},
                   "students": [{"id": s['id'], "display_name": s['display_name'], "username": s['username'], "status": s['status']} for s in students],
                   "classes": [self.class_json(c, moment) for c in classes]}
            if plan:
                out["plan"] = plan
            if batch['chat_thread_id'] is not None:
                out["chat_thread_id"] = batch['chat_thread_id']
            return out
        if not rest and method == 'PUT':
            # The timetable changes from now on: the plan's future lessons are made again from the new plan; past ones
            # and extra classes stay. The batch's group chat takes the new title, as it was made from it.
            title, start_date, months, weekdays, start_time, minutes, zone, material = self.plan_fields(body)
            self.run("DELETE FROM classes WHERE batch_id = ? AND start_at > ? AND planned = 1", batch['id'], iso(moment))
            self.run("UPDATE threads SET title = ? WHERE id = ?", title, batch['chat_thread_id'])
            count, end_date = self.generate_lessons(batch['id'], batch['teacher_id'], title, start_date, months, weekdays, start_time, minutes,
                                                    zone, material)
            self.run("UPDATE batches SET title = ?, start_date = ?, end_date = ?, duration_months = ?, weekdays = ?, start_time = ?,"
                     " duration_minutes = ?, timezone = ?, material = ? WHERE id = ?", title, start_date.isoformat(), end_date.isoformat(),
                     months, json.dumps(weekdays), start_time.isoformat(), minutes, zone.key, material, batch['id'])
            return {"batch_id": batch['id'], "class_count": count}
        if not rest and method == 'DELETE':
            self.run("DELETE FROM classes WHERE batch_id = ?", batch['id'])
            self.run("DELETE FROM batch_students WHERE batch_id = ?", batch['id'])
            self.run("DELETE FROM batches WHERE id = ?", batch['id'])
            return {"deleted": True}
        if rest == ['students'] and method == 'POST':
            for s in body.get('student_ids') or []:
                sid = self.teaches(me, s)['id']
                self.run("INSERT OR IGNORE INTO batch_students (batch_id, student_id) VALUES (?,?)", batch['id'], sid)
                if batch['chat_thread_id'] is not None:
                    self.run("INSERT OR IGNORE INTO thread_members (thread_id, user_id) VALUES (?,?)", batch['chat_thread_id'], sid)
            return {"student_count": len(self.q("SELECT 1 FROM batch_students WHERE batch_id = ?", batch['id']))}
        if len(rest) == 2 and rest[0] == 'students' and method == 'DELETE':
            self.run("DELETE FROM batch_students WHERE batch_id = ? AND student_id = ?", batch['id'], rest[1])
            self.run("DELETE FROM thread_members WHERE thread_id = ? AND user_id = ?", batch['chat_thread_id'], rest[1])
            return {"removed": True}
        raise Fail(404, "No such batch endpoint")

    def lesson_times(self, method, parts, body, me, moment):
        if parts == ['cleanup', 'past'] and method == 'POST':
            ended = [r['id'] for r in self.teacher_classes(me) if self.state(r, moment) == 'ended']
            for class_id in ended:
                self.run("DELETE FROM class_students WHERE class_id = ?", class_id)
                self.run("DELETE FROM classes WHERE id = ?", class_id)
            return {"removed": len(ended)}
        lesson = self.own_class(me, parts[0] if parts else '')
        if len(parts) == 1 and method == 'PUT':
            title = str(body.get('title') or lesson['title']).strip()
            start = parse_time(body.get('start_at') or lesson['start_at'], 'start_at')
            minutes = int(body.get('duration_minutes') or 45)
            self.run("UPDATE classes SET title = ?, start_at = ?, end_at = ?, shared_material = ? WHERE id = ?", title, iso(start),
                     iso(start + dt.timedelta(minutes=minutes)), str(body.get('material') or lesson['shared_material']), lesson['id'])
            return self.class_json(self.one("SELECT * FROM classes WHERE id = ?", lesson['id']), moment)
        if len(parts) == 1 and method == 'DELETE':
            self.run("DELETE FROM class_students WHERE class_id = ?", lesson['id'])
            self.run("DELETE FROM classes WHERE id = ?", lesson['id'])
            return {"deleted": True}
        if parts[1:] == ['extend'] and method == 'POST':
            minutes = int(body.get('minutes') or 15)
            if minutes not in range(1, 121):
                raise Fail(400, "Extend by 1-120 minutes")
            end = parse_time(lesson['end_at'], 'end_at') + dt.timedelta(minutes=minutes)
            self.run("UPDATE classes SET end_at = ? WHERE id = ?", iso(end), lesson['id'])
            return {"end_at": iso(end)}
        raise Fail(404, "No such lesson endpoint")

    def teacher_assignments(self, method, parts, body, me):
        if not parts and method == 'GET':
            rows = self.q("SELECT assignment_students.* FROM assignment_students JOIN assignments ON assignments.id = assignment_id"
                          " WHERE assignments.teacher_id = ? ORDER BY assignment_students.id DESC", me['id'])
            return {"assignments": [self.assignment_row(r, True) for r in rows]}
        if not parts and method == 'POST':
            batch = self.own_batch(me, body.get('batch_id'))
            title = str(body.get('title', '')).strip()
            if len(title) < 2:
                raise Fail(400, "Enter assignment title")
            passing = int(body.get('passing_mark') or 0)
            if passing not in range(1, 101):
                raise Fail(400, "Passing mark must be 1-100")
            material = str(body.get('material') or 'default')
            ref = {"material": material}
            if material in ('default', 'indo'):
                ref.update({"surah": int(body.get('surah')), "from_ayah": int(body.get('from_ayah')), "to_ayah": int(body.get('to_ayah'))})
            else:
                ref.update({"from_page": int(body.get('from_page')), "to_page": int(body.get('to_page'))})
            members = [r['student_id'] for r in self.q("SELECT student_id FROM batch_students WHERE batch_id = ?", batch['id'])]
            chosen = [int(s) for s in body.get('student_ids') or []] or members
            if not chosen or any(s not in members for s in chosen):
                raise Fail(400, "Choose students of this batch")
            assignment_id = self.run("INSERT INTO assignments (teacher_id, batch_id, title, assignment_type, passing_mark, notes, due_at,"
                                     " content_ref, created_at) VALUES (?,?,?,?,?,?,?,?,?)", me['id'], batch['id'], title,
                                     str(body.get('assignment_type') or 'practice'), passing, str(body.get('notes') or ''),
                                     iso(parse_time(body['due_at'], 'due_at')) if body.get('due_at') else None, json.dumps(ref), iso(now()))
            for s in chosen:
                self.run("INSERT INTO assignment_students (assignment_id, student_id) VALUES (?,?)", assignment_id, s)
            return {"id": assignment_id, "students": len(chosen)}
        if len(parts) == 2 and parts[1] == 'grade' and method == 'POST':
            row = self.one("SELECT assignment_students.*, assignments.passing_mark FROM assignment_students JOIN assignments"
                           " ON assignments.id = assignment_id WHERE assignment_students.id = ? AND (assignments.teacher_id = ? OR ? = 'admin')",
                           parts[0], me['id'], me['role'])
            if not row:
                raise Fail(404, "Assignment not found")
            marks = {}
            for key, top in (('accuracy', 40), ('tajweed', 30), ('fluency', 20), ('memorization', 10)):
                value = body.get(key)
                if not isinstance(value, int) or not 0 <= value <= top:
                    raise Fail(400, f"{key} must be 0-{top}")
                marks[key] = value
            points = sum(marks.values())
            self.run("UPDATE assignment_students SET accuracy = ?, tajweed = ?, fluency = ?, memorization = ?, points = ?, outcome = ?,"
                     " teacher_feedback = ?, status = 'reviewed', reviewed_at = ? WHERE id = ?", marks['accuracy'], marks['tajweed'],
                     marks['fluency'], marks['memorization'], points, 'passed' if points >= row['passing_mark'] else 'needs_practice',
                     str(body.get('feedback') or ''), iso(now()), row['id'])
            return {"points": points}
        raise Fail(404, "No such assignment endpoint")

    # ---- student -------------------------------------------------------------------------------
    def student(self, method, parts, body, me):
        moment = now()
        if parts == ['classes'] and method == 'GET':
            return {"classes": [self.class_json(r, moment) for r in self.student_classes(me)]}
        if parts == ['dashboard'] and method == 'GET':
            classes = [self.class_json(r, moment) for r in self.student_classes(me)]
            rows = [self.assignment_row(r, False) for r in self.q("SELECT * FROM assignment_students WHERE student_id = ? ORDER BY id DESC", me['id'])]
            return {"classes": [c for c in classes if c['state'] != 'ended'],
                    "assignments": [r for r in rows if r['status'] != 'reviewed'],
                    "progress": [r for r in rows if r['status'] == 'reviewed']}
        if parts == ['academy-assignments'] and method == 'GET':
            rows = self.q("SELECT * FROM assignment_students WHERE student_id = ? ORDER BY id DESC", me['id'])
            return {"assignments": [self.assignment_row(r, False) for r in rows]}
        if len(parts) == 3 and parts[0] == 'academy-assignments' and method == 'POST':
            row = self.student_row(me, parts[1])
            if parts[2] == 'start':
                self.run("UPDATE assignment_students SET started_at = COALESCE(started_at, ?) WHERE id = ?", iso(moment), row['id'])
                return {"started": True}
            if row['status'] == 'reviewed':
                raise Fail(400, "This assignment has already been marked")
            if parts[2] == 'practice':
                minutes, sections = body.get('minutes'), body.get('completed_sections')
                if not isinstance(minutes, int) or not 1 <= minutes <= 180 or not isinstance(sections, int) or not 0 <= sections <= 200:
                    raise Fail(400, "Practice must be 1-180 minutes and 0-200 sections")
                note = str(body.get('practice_note') or '')[:1000]
                self.run("INSERT INTO practice (row_id, minutes, completed_sections, note, created_at) VALUES (?,?,?,?,?)", row['id'], minutes,
                         sections, note, iso(moment))
                self.run("UPDATE assignment_students SET practice_attempts = practice_attempts + 1, practice_minutes = practice_minutes + ?,"
                         " latest_note = ? WHERE id = ?", minutes, note, row['id'])
                return {"practice_attempts": row['practice_attempts'] + 1}
            if parts[2] == 'ready':
                if row['practice_attempts'] < 1:
                    raise Fail(400, "Save at least one practice attempt first")
                self.run("UPDATE assignment_students SET status = 'submitted', ready_comment = ? WHERE id = ?", str(body.get('comment') or ''), row['id'])
                return {"status": "submitted"}
        raise Fail(404, "No such student endpoint")

    # ---- chat ----------------------------------------------------------------------------------
    def member(self, me, thread_id):
        thread = self.one("SELECT threads.* FROM threads JOIN thread_members ON thread_members.thread_id = threads.id"
                          " WHERE threads.id = ? AND thread_members.user_id = ?", thread_id, me['id'])
        if not thread:
            raise Fail(404, "Conversation not found")
        return thread

    def thread_title(self, me, thread):
        if thread['thread_type'] == 'direct':
            other = self.one("SELECT users.display_name FROM users JOIN thread_members ON thread_members.user_id = users.id"
                             " WHERE thread_members.thread_id = ? AND users.id != ?", thread['id'], me['id'])
            if other:
                return other['display_name']
        return thread['title']

    def chat(self, method, parts, body, me):
        if parts == ['threads'] and method == 'GET':
            out = []
            for t in self.q("SELECT threads.*, thread_members.last_read_id FROM threads JOIN thread_members ON thread_members.thread_id = threads.id"
                            " WHERE thread_members.user_id = ?", me['id']):
                last = self.one("SELECT * FROM messages WHERE thread_id = ? ORDER BY id DESC LIMIT 1", t['id'])
                out.append({"id": t['id'], "thread_type": t['thread_type'], "title": self.thread_title(me, t),
                            "unread_count": self.one("SELECT COUNT(*) n FROM messages WHERE thread_id = ? AND id > ? AND sender_id != ?",
                                                     t['id'], t['last_read_id'], me['id'])['n'],
                            "last_message": last['body'] if last else "",
                            "last_at": last['created_at'] if last else t['created_at'],
                            "members": self.one("SELECT COUNT(*) n FROM thread_members WHERE thread_id = ?", t['id'])['n']})
            out.sort(key=lambda r: r['last_at'], reverse=True)
            return {"threads": out}
        if parts == ['contacts'] and method == 'GET':
            if me['role'] == 'student':
                rows = self.q("SELECT users.* FROM users JOIN enrollments ON enrollments.teacher_id = users.id WHERE enrollments.student_id = ?", me['id'])
            else:
                rows = [r for r in self.my_students(me) if r['status'] not in ('suspended', 'archived')]
            return {"contacts": [{"id": r['id'], "display_name": r['display_name'], "username": r['username']} for r in rows]}
        if parts == ['direct'] and method == 'POST':
            if me['role'] == 'student':
                raise Fail(403, "Only teachers start conversations")
            student = self.teaches(me, body.get('student_id'))
            existing = self.one("SELECT threads.id FROM threads JOIN thread_members a ON a.thread_id = threads.id JOIN thread_members b"
                                " ON b.thread_id = threads.id WHERE thread_type = 'direct' AND a.user_id = ? AND b.user_id = ?", me['id'], student['id'])
            thread_id = existing['id'] if existing else self.thread('direct', student['display_name'], me['id'], [student['id']])
            return {"thread_id": thread_id, "title": student['display_name']}
        if parts == ['groups'] and method == 'POST':
            if me['role'] == 'student':
                raise Fail(403, "Only teachers create groups")
            title = str(body.get('title') or '').strip()
            if len(title) < 2:
                raise Fail(400, "Enter a group name")
            ids = body.get('student_ids') or []
            if not ids or len(ids) > 40:
                raise Fail(400, "Choose 1-40 students")
            students = [self.teaches(me, s)['id'] for s in ids]
            return {"thread_id": self.thread('group', title, me['id'], students), "title": title}
        if len(parts) == 3 and parts[0] == 'threads' and parts[2] == 'messages':
            thread = self.member(me, parts[1])
            if method == 'GET':
                rows = self.q("SELECT messages.*, users.display_name FROM messages JOIN users ON users.id = sender_id WHERE thread_id = ?"
                              " ORDER BY messages.id", thread['id'])
                if rows:
                    self.run("UPDATE thread_members SET last_read_id = ? WHERE thread_id = ? AND user_id = ?", rows[-1]['id'], thread['id'], me['id'])
                return {"my_id": me['id'], "title": self.thread_title(me, thread),
                        "messages": [{"id": r['id'], "sender_id": r['sender_id'], "sender_name": r['display_name'], "body": r['body'],
                                      "created_at": r['created_at']} for r in rows]}
            if method == 'POST':
                text = str(body.get('body') or '').strip()
                if not text or len(text) > 2000:
                    raise Fail(400, "Messages must be 1-2000 characters")
                message_id = self.run("INSERT INTO messages (thread_id, sender_id, body, created_at) VALUES (?,?,?,?)", thread['id'], me['id'],
                                      text, iso(now()))
                self.run("UPDATE thread_members SET last_read_id = ? WHERE thread_id = ? AND user_id = ?", message_id, thread['id'], me['id'])
                return {"id": message_id}
        raise Fail(404, "No such chat endpoint")

    # ---- classroom -----------------------------------------------------------------------------
    def call_token(self, class_id, me):
        row = self.one("SELECT * FROM classes WHERE id = ?", class_id)
        allowed = row and (row['teacher_id'] == me['id'] or me['role'] == 'admin' or me['id'] in self.class_students(row))
        if not allowed:
            raise Fail(404, "Class not found")
        issued = int(now().timestamp())
        room = f"class-{row['id']}"
        header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
        payload = b64url(json.dumps({"sub": str(me['id']), "name": me['display_name'], "role": me['role'], "room": room,
                                     "video": {"room": room, "roomJoin": True}, "iat": issued, "exp": issued + 4 * 3600}).encode())
        signature = b64url(hmac.new(self.relay_secret.encode(), f"{header}.{payload}".encode(), hashlib.sha256).digest())
        return {"server_url": self.relay_url, "access_token": f"{header}.{payload}.{signature}", "room": room, "identity": str(me['id'])}


def make_handler(academy):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = 'HTTP/1.1'

        def serve(self, method):
            path, _, query = self.path.partition('?')
            if not path.startswith('/api/'):
                return self.reply(404, {"error": "Not found"})
            length = int(self.headers.get('Content-Length') or 0)
            raw = self.rfile.read(length) if length else b''
            try:
                body = json.loads(raw) if raw else {}
                if not isinstance(body, dict):
                    raise ValueError
            except ValueError:
                return self.reply(400, {"error": "Invalid JSON body"})
            auth = self.headers.get('Authorization') or ''
            token = auth[7:] if auth.startswith('Bearer ') else None
            params = dict(p.split('=', 1) if '=' in p else (p, '') for p in query.split('&') if p)
            self.reply(*academy.handle(method, path[len('/api/'):], body, token, params))

        def reply(self, status, obj):
            data = json.dumps(obj).encode()
            self.send_response(status)
            self.send_header('Content-Type', 'application/json; charset=utf-8')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.serve('GET')

        def do_POST(self):
            self.serve('POST')

        def do_PUT(self):
            self.serve('PUT')

        def do_DELETE(self):
            self.serve('DELETE')

        def log_message(self, fmt, *args):
            print("%s %s" % (self.address_string(), fmt % args), flush=True)

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Hifz Academy backend")
    parser.add_argument('--port', type=int, default=18780)
    parser.add_argument('--db', default=':memory:', help="SQLite file for the state (default: in memory)")
    parser.add_argument('--admin', action='append', default=[], help="username:password[:Display Name] of an admin to create")
    parser.add_argument('--relay-url', default='ws://127.0.0.1:18790')
    parser.add_argument('--relay-secret', default='academy-relay')
    args = parser.parse_args()
    academy = Academy(args.db, args.relay_url, args.relay_secret)
    for spec in args.admin:
        username, _, rest = spec.partition(':')
        password, _, name = rest.partition(':')
        if not academy.one("SELECT id FROM users WHERE username = ?", username):
            academy.create_user('admin', username, name or 'Academy Admin', None, None, password, 'active', False)
    academy.db.commit()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), make_handler(academy))
    print(f"academy stand-in on http://127.0.0.1:{args.port}/api/", flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
