// Parkour score backend. NodeAPIManager extracts this file, writes .env from config.yml, installs
// express, mysql2 and dotenv, and starts it. It works on the table that DatabaseManager creates.
const path = require('path');
require('dotenv').config({ path: path.join(__dirname, '.env') });
const express = require('express');
const mysql = require('mysql2/promise');

const pool = mysql.createPool({
    host: process.env.DB_HOST,
    port: Number(process.env.DB_PORT),
    user: process.env.DB_USER,
    password: process.env.DB_PASSWORD,
    database: process.env.DB_NAME,
    charset: process.env.DB_CHARSET,
    timezone: process.env.DB_TIMEZONE,
    connectTimeout: Number(process.env.DB_ACQUIRE_TIMEOUT),
    enableKeepAlive: process.env.DB_RECONNECT === 'true',
    connectionLimit: 5
});

async function query(sql, values) {
    const [rows] = await pool.query({ sql, timeout: Number(process.env.DB_TIMEOUT) }, values);
    return rows;
}

// A database failure answers 500 with a JSON error.
const handle = (route) => (req, res) => route(req, res).catch((error) => {
    console.error(`${req.method} ${req.originalUrl}: ${error.message}`);
    res.status(500).json({ error: 'Database error', details: error.message });
});

const router = express.Router();

router.get('/leaderboard', handle(async (req, res) => {
    const limit = Math.max(1, parseInt(req.query.limit, 10) || 10);
    const rows = await query(
        'SELECT uuid, player_name, score FROM parkour_scores ORDER BY score DESC, updated_at ASC LIMIT ?', [limit]);
    res.json(rows.map((row, index) => ({ rank: index + 1, playerName: row.player_name, uuid: row.uuid, score: row.score })));
}));

router.get('/highscore/:uuid', handle(async (req, res) => {
    const rows = await query('SELECT uuid, player_name, score FROM parkour_scores WHERE uuid = ?', [req.params.uuid]);
    if (rows.length === 0) {
        return res.status(404).json({ error: 'No highscore for this player' });
    }
    res.json({ uuid: rows[0].uuid, playerName: rows[0].player_name, score: rows[0].score });
}));

// Keeps the player's best score and latest name.
router.post('/submit-score', handle(async (req, res) => {
    const { uuid, score, playerName } = req.body;
    await query('INSERT INTO parkour_scores (uuid, player_name, score) VALUES (?, ?, ?) '
        + 'ON DUPLICATE KEY UPDATE score = GREATEST(score, VALUES(score)), player_name = VALUES(player_name)',
        [uuid, playerName, score]);
    res.json({ success: true });
}));

router.delete('/score/:uuid', handle(async (req, res) => {
    const result = await query('DELETE FROM parkour_scores WHERE uuid = ?', [req.params.uuid]);
    if (result.affectedRows === 0) {
        return res.status(404).json({ error: 'No score for this player' });
    }
    res.json({ success: true });
}));

const app = express();
// The plugin sends "application/json; utf-8", a content type the default JSON check does not accept.
app.use(express.json({ type: () => true }));
app.use('/api/parkour', router);

const port = Number(process.env.PORT);
app.listen(port, () => console.log(`Parkour API listening on port ${port}`));
