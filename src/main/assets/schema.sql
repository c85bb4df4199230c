-- The app's SQLite schema, run once by db.DataBase.onCreate; statements end with ';'.
-- Dates are milliseconds since 1970; amounts are signed (expenses negative).
CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
  ingoing_balance REAL NOT NULL DEFAULT 0, ingoing_balance_date INTEGER NOT NULL DEFAULT 0,
  balance REAL NOT NULL DEFAULT 0, pending_balance REAL NOT NULL DEFAULT 0, comment TEXT,
  default_cleared INTEGER NOT NULL DEFAULT 1, include_in_total INTEGER NOT NULL DEFAULT 1);
-- category_id: -1 uncategorized, -2 split (parts in split_categories)
CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER NOT NULL,
  category_id INTEGER NOT NULL DEFAULT -1, description TEXT, amount REAL NOT NULL,
  currency TEXT, amount_default REAL NOT NULL, expense INTEGER NOT NULL, account_id INTEGER NOT NULL,
  cleared INTEGER NOT NULL DEFAULT 1, entry_type INTEGER NOT NULL DEFAULT 0, note TEXT,
  recurring_id INTEGER NOT NULL DEFAULT 0, transfer_id INTEGER NOT NULL DEFAULT 0,
  account_balance REAL NOT NULL DEFAULT 0);
-- parent_id 0 = main category
CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
  parent_id INTEGER NOT NULL DEFAULT 0);
CREATE TABLE split_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT,
  transaction_id INTEGER NOT NULL, category_id INTEGER NOT NULL, amount REAL NOT NULL);
CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL);
CREATE TABLE transaction_tags (transaction_id INTEGER NOT NULL, tag_id INTEGER NOT NULL);
-- Filters: name NULL for budget filters; id lists are comma separated; empty list = all
CREATE TABLE filters (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,
  income INTEGER NOT NULL DEFAULT 1, expenses INTEGER NOT NULL DEFAULT 1,
  transfers INTEGER NOT NULL DEFAULT 0, pending INTEGER NOT NULL DEFAULT 1,
  cleared INTEGER NOT NULL DEFAULT 1, accounts TEXT, categories TEXT, tags TEXT,
  start_date INTEGER, end_date INTEGER, textsearch TEXT);
-- period: ordinal of budget.BudgetPeriodEnum; odd_start_week NULL = not set
CREATE TABLE budgets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
  amount REAL NOT NULL, currency TEXT NOT NULL DEFAULT '', filter_id INTEGER NOT NULL,
  period INTEGER NOT NULL, shift_month_start INTEGER NOT NULL DEFAULT 1, odd_start_week INTEGER,
  valid_from INTEGER, valid_to INTEGER, include_in_total INTEGER NOT NULL DEFAULT 1);
-- A recurring transaction (to_account_id 0) or transfer; next_date moves on by
-- interval_count units of interval_unit (0 day, 1 week, 2 month, 3 year) each time it is posted
CREATE TABLE recurring (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT,
  category_id INTEGER NOT NULL DEFAULT -1, amount REAL NOT NULL, currency TEXT,
  account_id INTEGER NOT NULL, to_account_id INTEGER NOT NULL DEFAULT 0, note TEXT,
  next_date INTEGER NOT NULL, interval_unit INTEGER NOT NULL DEFAULT 2,
  interval_count INTEGER NOT NULL DEFAULT 1, end_date INTEGER);
-- Units of the app's currency for one unit of the given currency
CREATE TABLE exchange_rates (currency TEXT PRIMARY KEY, rate REAL NOT NULL);
CREATE TABLE key_values (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO accounts (name) VALUES ('Cash');
INSERT INTO categories (_id, name) VALUES (1, 'Food'), (2, 'Housing'), (3, 'Transport'),
  (4, 'Entertainment'), (5, 'Health'), (6, 'Clothes'), (7, 'Salary'), (8, 'Other');
INSERT INTO categories (name, parent_id) VALUES ('Groceries', 1), ('Restaurant', 1),
  ('Rent', 2), ('Electricity', 2), ('Fuel', 3), ('Public transport', 3);
